/*
 * Paged request keyed by song id and video id, with a cursor.
 */
package zalroria.ikara.serializable;

public class GetAsk4DuetRecordingsOfSongRequest {

    public String cursor;

    public String language;

    public Long songId;

    public String userId;

    public String videoId;
}
