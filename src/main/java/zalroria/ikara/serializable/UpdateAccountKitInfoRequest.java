package zalroria.ikara.serializable;

/**
 * Saves the profile (name, picture) of a user signed in with AccountKit: the whole user goes in
 * user, with facebookId and password as credentials.
 */
public class UpdateAccountKitInfoRequest {

    public String facebookId;

    public String language;

    public String password;

    public String platform;

    public User user;

    public String userId;
}
