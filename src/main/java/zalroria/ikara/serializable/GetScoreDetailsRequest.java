package zalroria.ikara.serializable;

public class GetScoreDetailsRequest {
	public String userId;
	public String recordingId;
	public String platform;
	public String packageName;
	public String language;
}
