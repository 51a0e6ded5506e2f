/*
 * Request for one recording by id, for a user in a given language.
 */
package zalroria.ikara.serializable;

public class GetRecordingRequest {
	public String userId;
	public String recordingId;
	public String language;
}
