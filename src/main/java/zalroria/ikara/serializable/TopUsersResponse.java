package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;

public class TopUsersResponse implements Serializable {

    public String cursor;

    /**
     * Starts empty rather than null.
     */
    public ArrayList<User> users = new ArrayList<>();
}
