/*
 * Paged request with client identification fields and a user id.
 */
package zalroria.ikara.serializable;

public class GetNotificationsRequest {

    public String cursor;

    public String language;

    public String packageName;

    public String platform;

    public String userId;
}
