/*
 * Wraps a list of users, which the constructor creates empty so a new instance never holds null.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;

public class AllTaggableFriends implements Serializable {
    public  ArrayList<User> taggableFriends;
    public AllTaggableFriends(){
        taggableFriends = new ArrayList<User>();
    }

}
