/*
 * Facebook-connect request holding an access token, user id and client fields.
 */
package zalroria.ikara.serializable;

public class ConnectUsingFacebookRequest {

    public String accessToken;

    public String language;

    public String packageName;

    public String platform;

    public String userId;
}
