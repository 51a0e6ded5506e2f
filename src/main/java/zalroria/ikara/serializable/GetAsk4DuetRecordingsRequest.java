/*
 * Paged request holding only a cursor, language and user id.
 */
package zalroria.ikara.serializable;

public class GetAsk4DuetRecordingsRequest {

    public String cursor;

    public String language;

    public String userId;
}
