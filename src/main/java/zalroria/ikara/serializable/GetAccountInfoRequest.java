/*
 * Account-info request with user, Facebook id, password and client fields.
 */
package zalroria.ikara.serializable;

public class GetAccountInfoRequest {

    public String facebookId;

    public String language;

    public String packageName;

    public String password;

    public String platform;

    public String userId;
}
