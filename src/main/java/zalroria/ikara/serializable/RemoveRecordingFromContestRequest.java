package zalroria.ikara.serializable;

/**
 * Account credentials plus the contest id and the recording id, like AddRecordingToContestRequest.
 */
public class RemoveRecordingFromContestRequest {

    public String contestId;

    public String facebookId;

    public String language;

    public String password;

    public String platform;

    public String recordingId;

    public String userId;
}
