package zalroria.ikara.serializable;

/**
 * Sends the whole recording; the server switches its privacyLevel (PUBLIC / PRIVATE).
 */
public class SetPrivacyLevelRecordingRequest {

    public String userId;
    public Recording recording;
}
