/*
 * A serializable list of recordings returned with a cursor, a string map of properties and a
 * related User.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class GetRecordingsResponse implements Serializable{

	public ArrayList<Recording> recordings;
	public Map<String, String> properties;
	public String cursor;
	public User user;
}
