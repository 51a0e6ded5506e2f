/*
 * Paged user reply carrying a level int and a user list created empty.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class GetNearbyUsersResponse {

    public String cursor;

    public int level;

    public ArrayList<User> users = new ArrayList<>();
}
