/*
 * Paged reply with a cursor and a recordings list that starts null.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;

public class GetNewFeedResponse implements Serializable {

    public String cursor;

    public ArrayList<Recording> recordings;
}
