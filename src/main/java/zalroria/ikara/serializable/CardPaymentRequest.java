package zalroria.ikara.serializable;

import java.io.Serializable;

@SuppressWarnings("serial")
public class CardPaymentRequest implements Serializable {
	public String userId;
	public int cardid;
	public String serial;
	public String pin;
}
