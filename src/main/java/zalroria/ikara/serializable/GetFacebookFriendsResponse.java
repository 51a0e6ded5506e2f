/*
 * Paged reply with a cursor and a friends list that starts null.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class GetFacebookFriendsResponse {

    public String cursor;

    public ArrayList<User> friends;
}
