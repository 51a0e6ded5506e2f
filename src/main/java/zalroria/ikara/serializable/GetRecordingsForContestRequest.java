/*
 * Paged contest-recordings request whose type takes one of the four TYPE_ constants, 0 through 3.
 */
package zalroria.ikara.serializable;

public class GetRecordingsForContestRequest {

    public static final int TYPE_DAILY = 0;
    public static final int TYPE_WEEKLY = 1;
    public static final int TYPE_MONTHLY = 2;
    public static final int TYPE_NEW = 3;

    public String contestId;

    public String cursor;

    public String facebookId;

    public String language;

    public String platform;

    /**
     * An unset int is 0, which equals TYPE_DAILY, so daily is the default.
     */
    public int type;

    public String userId;

    public String version;
}
