/*
 * Mutable request carrying sender and target Facebook ids plus user, client and password fields.
 */
package zalroria.ikara.serializable;

public class AddFriendRequest {

    public String fromFacebookId;

    public String language;

    public String packageName;

    public String password;

    public String platform;

    public String toFacebookId;

    public String userId;
}
