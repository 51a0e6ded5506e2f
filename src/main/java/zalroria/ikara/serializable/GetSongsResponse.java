/*
 * A serializable list of songs returned with a cursor and a string map of extra properties.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class GetSongsResponse implements Serializable{

	public ArrayList<Song> songs;
	public Map<String, String> properties;
	public String cursor;

}
