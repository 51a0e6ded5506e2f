/*
 * Audio effect settings for a recording. bass starts at 20 and every other value starts null.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class Effects implements Serializable{

	public Integer echo;
	public Integer bass = 20;
	public Integer treble;
	public Integer musicVolume;
	public Integer vocalVolume;
	public Integer toneShift;
}
