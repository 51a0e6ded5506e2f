package zalroria.ikara.serializable;

/**
 * Same sides as AddFriendRequest: the user fromFacebookId unfriends the user toFacebookId.
 */
public class RemoveFriendRequest {

    public String fromFacebookId;

    public String language;

    public String password;

    public String platform;

    public String toFacebookId;

    public String userId;
}
