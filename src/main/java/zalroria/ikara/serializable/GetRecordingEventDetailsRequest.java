/*
 * Paged request with a recording id, a type string and client fields.
 */
package zalroria.ikara.serializable;

public class GetRecordingEventDetailsRequest {

    public String cursor;

    public String language;

    public String packageName;

    public String platform;

    public String recordingId;

    public String type;

    public String userId;
}
