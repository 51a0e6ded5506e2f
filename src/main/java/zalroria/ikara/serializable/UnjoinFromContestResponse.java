package zalroria.ikara.serializable;

public class UnjoinFromContestResponse {
	public String status;
	public String message;
}
