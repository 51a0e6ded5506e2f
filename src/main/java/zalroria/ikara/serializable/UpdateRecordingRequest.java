/*
 * Request sending a changed Recording to be saved on behalf of a user.
 */
package zalroria.ikara.serializable;

public class UpdateRecordingRequest {

	public String userId;
	public Recording recording;
}
