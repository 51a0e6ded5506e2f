/*
 * Paged request keyed by a boxed song id and a video id.
 */
package zalroria.ikara.serializable;

public class GetRecordingsOfSongRequest {

    public String cursor;

    public String language;

    public Long songId;

    public String userId;

    public String videoId;
}
