/*
 * Request for top recordings. type is TYPE_DAILY (0), TYPE_WEEKLY (1) or TYPE_MONTHLY (2); as an
 * int it starts at 0. Platform, version, language and cursor go with it.
 */
package zalroria.ikara.serializable;

import java.util.Map;

public class TopRecordingsRequest {
	public static final int TYPE_DAILY = 0;
	public static final int TYPE_WEEKLY = 1;
	public static final int TYPE_MONTHLY = 2;

	public String userId;
	public int type;
	public Map<String, String> properties;
	public String language;
	public String platform;
	public String version;
	public String cursor;
}
