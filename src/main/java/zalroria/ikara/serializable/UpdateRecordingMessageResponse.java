package zalroria.ikara.serializable;

/**
 * status "OK" on success; otherwise message says why.
 */
public class UpdateRecordingMessageResponse {

    public String message;

    public String status;
}
