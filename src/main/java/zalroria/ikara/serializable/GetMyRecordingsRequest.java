/*
 * Paged request holding a cursor, language and user id only.
 */
package zalroria.ikara.serializable;

public class GetMyRecordingsRequest {

    public String cursor;

    public String language;

    public String userId;
}
