package zalroria.ikara.serializable;

public class TrendRecordingsRequest {

    /**
     * Absent on the first page, then the cursor of the previous response.
     */
    public String cursor;

    public String language;

    public String platform;

    /**
     * 0 for trending recordings, 1 for top duets.
     */
    public int type;

    public String userId;

    /**
     * The app's version code, as a string.
     */
    public String version;
}
