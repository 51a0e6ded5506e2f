package zalroria.ikara.serializable;

public class DeleteRecordingRequest {
	public String userId;
	public String recordingId;
}
