/*
 * Request carrying an access token with user and client identification fields.
 */
package zalroria.ikara.serializable;

public class ConnectUsingAccountKitRequest {

    public String accessToken;

    public String language;

    public String packageName;

    public String platform;

    public String userId;
}
