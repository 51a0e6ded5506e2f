/*
 * Paged reply holding two recording lists, recordings and myRecordings. Both are created empty, so
 * neither is null on a new instance.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;

public class GetRecordingsForContestResponse implements Serializable {


    public String cursor;

    public ArrayList<Recording> recordings = new ArrayList<Recording>();
    public ArrayList<Recording> myRecordings = new ArrayList<Recording>();
}
