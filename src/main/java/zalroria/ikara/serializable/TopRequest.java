/*
 * Request for top items with a user, a language and a string map of properties.
 */
package zalroria.ikara.serializable;

import java.util.Map;

public class TopRequest{
	public String userId;
	public Map<String, String> properties;
	public String language;
}
