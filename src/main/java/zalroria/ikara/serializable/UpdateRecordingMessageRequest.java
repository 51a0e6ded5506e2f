package zalroria.ikara.serializable;

public class UpdateRecordingMessageRequest {

    public String language;

    public String message;

    public String recordingId;

    public String userId;
}
