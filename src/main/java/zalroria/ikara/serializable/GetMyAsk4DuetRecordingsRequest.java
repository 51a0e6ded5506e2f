/*
 * Paged request holding a cursor, language and user id.
 */
package zalroria.ikara.serializable;

public class GetMyAsk4DuetRecordingsRequest {

    public String cursor;

    public String language;

    public String userId;
}
