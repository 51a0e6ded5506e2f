/*
 * Newest-version details: the version name and code, two download links, flags to show or force an
 * update, feature notes, and a string map of extra properties that starts empty.
 */
package zalroria.ikara.serializable;

import java.util.HashMap;

public class GetLastestVersionResponse{
	public String lastestVersionName;
	public long lastestVersionCode;
	public String marketLink;
	public String nonMarketLink;
	public boolean showUpdate;
	public boolean forceUpdate;
	public String newFeatures;
	public HashMap<String, String> otherProperties = new HashMap<String, String>();
}
