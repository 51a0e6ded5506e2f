package zalroria.ikara.serializable;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ChargeOtpResponse implements Serializable {
	public String errorCode;
	public String errorMessage;
	public String redirectUrl;
	public String requestId;
	public String transId;
}
