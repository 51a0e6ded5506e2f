/*
 * Search with a query string, a string map of properties, the user and a cursor.
 */
package zalroria.ikara.serializable;

import java.util.Map;

public class SearchRequest{
	public String query;
	public Map<String, String> properties;
	public String userId;
	public String cursor;
}
