package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;

public class TopAsk4DuetRecordingsResponse implements Serializable {

    public String cursor;

    /**
     * No initializer: null when the server sends none.
     */
    public ArrayList<Recording> recordings;
}
