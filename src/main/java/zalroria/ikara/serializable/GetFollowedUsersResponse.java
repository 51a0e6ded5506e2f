/*
 * Paged user-list reply whose list starts empty, not null.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class GetFollowedUsersResponse {

    public String cursor;

    public ArrayList<User> users = new ArrayList<>();
}
