/*
 * Paged reply with a cursor and a notifications list created empty.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class GetNotificationsResponse {

    public String cursor;

    public ArrayList<Notification> notifications = new ArrayList<Notification>();
}
