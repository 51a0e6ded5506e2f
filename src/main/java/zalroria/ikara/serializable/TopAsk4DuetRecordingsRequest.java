package zalroria.ikara.serializable;

public class TopAsk4DuetRecordingsRequest {

    /**
     * Absent on the first page, then the cursor of the previous response.
     */
    public String cursor;

    public String language;

    public String platform;

    public int type;

    public String userId;

    /**
     * The app's version code, as a string.
     */
    public String version;
}
