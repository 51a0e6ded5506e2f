/*
 * Serializable response wrapping the one Recording that was fetched.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class GetRecordingResponse implements Serializable{

	public Recording recording;
}
