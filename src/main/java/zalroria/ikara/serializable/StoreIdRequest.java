/*
 * Request storing a user's registration id with the app version, language and platform.
 */
package zalroria.ikara.serializable;

public class StoreIdRequest {
	public String userId;
	public String registrationId;
	public String appVersion;
	public String language;
	public String platform;
}
