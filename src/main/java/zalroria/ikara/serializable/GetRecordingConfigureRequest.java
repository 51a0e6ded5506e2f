/*
 * Request for recording settings, given a user id and a device model.
 */
package zalroria.ikara.serializable;

public class GetRecordingConfigureRequest {

	public String userId;
	public String model;
}
