package zalroria.ikara.serializable;

public class GetScoreDetailsForContestRequest {
	public String userId;
	public String recordingId;
	public String platform;
	public String packageName;
	public String language;
	public String contestId;
}
