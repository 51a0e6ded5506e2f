package zalroria.ikara.serializable;

public class GoogleInappNotificationResponse {
	public long newicoin;
	public String status;
	public String message;
	public long totalIcoin;
}
