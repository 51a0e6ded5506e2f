/*
 * Paged reply listing users, null until assigned.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class GetRecordingEventDetailsResponse {

    public String cursor;

    public ArrayList<User> users;
}
