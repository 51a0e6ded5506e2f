/*
 * Reply holding status and message strings for a deletion.
 */
package zalroria.ikara.serializable;

public class DeleteRecordingResponse {

    public String message;

    public String status;
}
