package zalroria.ikara.serializable;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ChargeOtpRequest  implements Serializable {
	public String userId;
	public String msisdn;
	public String amount;
	public String content="Nap iCoin";
}
