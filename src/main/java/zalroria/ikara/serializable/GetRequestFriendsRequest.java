/*
 * Paged request for friend requests, with Facebook id, user id and client fields.
 */
package zalroria.ikara.serializable;

public class GetRequestFriendsRequest {

    public String cursor;

    public String facebookId;

    public String language;

    public String packageName;

    public String platform;

    public String userId;
}
