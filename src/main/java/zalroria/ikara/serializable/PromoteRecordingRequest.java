package zalroria.ikara.serializable;

/**
 * Request of PromoteRecording: the owner's credentials and the recording to promote to their
 * followers.
 */
public class PromoteRecordingRequest {

    public String facebookId;

    public String language;

    public String password;

    public String platform;

    public String recordingId;

    public String userId;
}
