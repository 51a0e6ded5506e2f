/*
 * Request for recordings of an owner given by id, key or Facebook id, with a cursor and a string
 * map of properties.
 */
package zalroria.ikara.serializable;

import java.util.Map;

public class GetRecordingsRequest {

	public String userId;
	public String ownerId;
	public Map<String, String> properties;
	public String language;
	public String cursor;
	public String ownerKey;
	public String ownerFacebookId;
}
