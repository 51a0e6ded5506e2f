/*
 * Request naming a Facebook id plus user and client fields.
 */
package zalroria.ikara.serializable;

public class DisconnectFacebookAccountRequest {

    public String facebookId;

    public String language;

    public String packageName;

    public String platform;

    public String userId;
}
