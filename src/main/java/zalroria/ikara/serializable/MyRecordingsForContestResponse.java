package zalroria.ikara.serializable;

import java.util.ArrayList;

/**
 * Reply of the MyRecordingsForContest endpoint: the user's recordings, each with its contestStatus
 * for the contest asked about ("ADDED" when it is already entered).
 */
public class MyRecordingsForContestResponse {

    public String cursor;

    public ArrayList<Recording> recordings = new ArrayList<Recording>();
}
