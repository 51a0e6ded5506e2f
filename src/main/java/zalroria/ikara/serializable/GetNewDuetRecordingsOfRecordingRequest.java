/*
 * Paged request keyed by recording id, with language and user id.
 */
package zalroria.ikara.serializable;

public class GetNewDuetRecordingsOfRecordingRequest {

    public String cursor;

    public String language;

    public String recordingId;

    public String userId;
}
