/*
 * Paged user-list reply whose list is created empty, never null initially.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class GetFollowingUsersResponse {

    public String cursor;

    public ArrayList<User> users = new ArrayList<>();
}
