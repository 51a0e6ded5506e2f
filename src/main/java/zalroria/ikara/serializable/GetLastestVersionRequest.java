/*
 * Request for the newest app version for a given language, user and platform.
 */
package zalroria.ikara.serializable;

public class GetLastestVersionRequest{
	public String language;
	public String userId;
	public String platform;
}
