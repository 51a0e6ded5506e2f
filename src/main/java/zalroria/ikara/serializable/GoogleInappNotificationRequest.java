package zalroria.ikara.serializable;

public class GoogleInappNotificationRequest {
	public String userId;
	public String facebookId;
	public String purchaseInfo;
	public String signature;
	public String password;
	public String packageName;
	public String sku;
	public String platform;
	public String language;
}
