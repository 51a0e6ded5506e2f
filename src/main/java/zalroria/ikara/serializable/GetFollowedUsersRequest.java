/*
 * Paged request with cursor, Facebook id, user id, language and platform.
 */
package zalroria.ikara.serializable;

public class GetFollowedUsersRequest {

    public String cursor;

    public String facebookId;

    public String language;

    public String platform;

    public String userId;
}
