/*
 * Request pairing a contest id with a recording id, alongside user, client and password fields.
 */
package zalroria.ikara.serializable;

public class AddRecordingToContestRequest {

    public String contestId;

    public String facebookId;

    public String language;

    public String packageName;

    public String password;

    public String platform;

    public String recordingId;

    public String userId;
}
