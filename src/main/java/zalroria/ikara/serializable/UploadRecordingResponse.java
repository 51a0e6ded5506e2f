/*
 * Response giving the uploaded recording's id, its online URL and the resulting Recording.
 */
package zalroria.ikara.serializable;

public class UploadRecordingResponse{
	public String recordingId;
	public String onlineRecordingUrl;
	public Recording recording;
}
