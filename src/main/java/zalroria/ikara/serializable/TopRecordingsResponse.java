/*
 * Serializable list of top recordings with a cursor for fetching more.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.List;

public class TopRecordingsResponse implements Serializable{

	public List<Recording> recordings;
	public String cursor;
}
