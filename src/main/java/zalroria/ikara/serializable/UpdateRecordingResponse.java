package zalroria.ikara.serializable;

/**
 * status "OK" when the recording was updated.
 */
public class UpdateRecordingResponse {

    public String status;
}
