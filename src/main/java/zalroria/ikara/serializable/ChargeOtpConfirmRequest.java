package zalroria.ikara.serializable;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ChargeOtpConfirmRequest implements Serializable {
	public String userId;
	public String requestId;
	public String transId;
	public String otp;
}
