/*
 * Paged request with a cursor, language and user id.
 */
package zalroria.ikara.serializable;

public class GetNewFeedRequest {

    public String cursor;

    public String language;

    public String userId;
}
