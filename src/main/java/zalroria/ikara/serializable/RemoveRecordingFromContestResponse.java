package zalroria.ikara.serializable;

/**
 * Result of removing a recording from a contest; the message is shown as it is.
 */
public class RemoveRecordingFromContestResponse {

    public String message;
}
