/*
 * Request naming a recording to delete, together with the user's ids, language and password.
 */
package zalroria.ikara.serializable;

public class DeleteRecordingRequest {
	public String userId;
	public String recordingId;
	public String language;
	public String facebookId;
	public String password;
}
