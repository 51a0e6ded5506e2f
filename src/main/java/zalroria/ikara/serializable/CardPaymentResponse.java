package zalroria.ikara.serializable;

import java.io.Serializable;

@SuppressWarnings("serial")
public class CardPaymentResponse implements Serializable{
	public int status;
	public int totalIcoin;
	public String message;
}
