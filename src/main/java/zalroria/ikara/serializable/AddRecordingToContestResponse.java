/*
 * Status-and-message reply with public fields and no behaviour.
 */
package zalroria.ikara.serializable;

public class AddRecordingToContestResponse {

    public String message;

    public String status;
}
