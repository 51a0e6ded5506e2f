/*
 * Serializable response wrapping the one Lyric returned after adding a lyric.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class AddLyricResponse implements Serializable{

	public Lyric lyric;
}
