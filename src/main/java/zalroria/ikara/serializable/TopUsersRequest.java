package zalroria.ikara.serializable;

public class TopUsersRequest {

    /**
     * Absent on the first page of a tab, then the cursor of the previous response.
     */
    public String cursor;

    /**
     * Set only when the current user has one.
     */
    public String facebookId;

    public String language;

    public String platform;

    /**
     * The tab index (0, 1 or 2).
     */
    public int type;

    public String userId;

    /**
     * The app's version name, as a string.
     */
    public String version;
}
