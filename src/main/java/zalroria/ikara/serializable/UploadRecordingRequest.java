/*
 * Request uploading a Recording with the sender's name, message, ids, language and a flag for
 * measuring latency.
 */
package zalroria.ikara.serializable;

public class UploadRecordingRequest{
	public Recording recording;
	public String yourName;
	public String message;
	public String userId;
	public String language;
	public String facebookId;
	public boolean measureLatency;
}
