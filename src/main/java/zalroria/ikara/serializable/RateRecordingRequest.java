/*
 * Request carrying a user's rating, comment and name for one recording, named by its key.
 */
package zalroria.ikara.serializable;

public class RateRecordingRequest {

	public String userId;
	public String recordingKey;
	public Integer userRating;
	public String userComment;
	public String userName;
}
