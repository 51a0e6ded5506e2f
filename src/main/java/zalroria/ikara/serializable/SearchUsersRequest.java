package zalroria.ikara.serializable;

public class SearchUsersRequest {

    /**
     * Null for the first page, then the cursor of the previous SearchUsersResponse.
     */
    public String cursor;

    /**
     * Set only when the current user has one.
     */
    public String facebookId;

    public String language;

    public String query;

    public String userId;
}
