/*
 * Paged reply with a cursor and a friends list created empty.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class GetRequestFriendsResponse {

    public String cursor;

    public ArrayList<User> friends = new ArrayList<User>();
}
