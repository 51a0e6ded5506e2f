package zalroria.ikara.serializable;

/**
 * Result of PromoteRecording; only the message is shown.
 */
public class PromoteRecordingResponse {

    public String message;
}
