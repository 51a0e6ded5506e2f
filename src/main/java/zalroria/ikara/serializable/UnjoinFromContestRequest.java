package zalroria.ikara.serializable;

public class UnjoinFromContestRequest {
	public String userId;
	public String contestId;
	public String packageName;
	public String platform;
	public String facebookId;
	public String password;
	public String language;
}
