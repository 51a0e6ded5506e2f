/*
 * Recording search with a query string, a string map of properties, the user and the language.
 */
package zalroria.ikara.serializable;

import java.util.Map;

public class SearchRecordingsRequest{
	public String query;
	public Map<String, String> properties;
	public String userId;
	public String language;
}
