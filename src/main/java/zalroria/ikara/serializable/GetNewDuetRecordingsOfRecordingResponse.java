/*
 * Paged reply holding a cursor and a recordings list created empty rather than null.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;

public class GetNewDuetRecordingsOfRecordingResponse implements Serializable {

    public String cursor;

    public ArrayList<Recording> recordings = new ArrayList<Recording>();
}
