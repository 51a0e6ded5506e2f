package zalroria.ikara.serializable;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ChargeOtpConfirmResponse implements Serializable {
public String errorCode;
public String errorMessage;
public int totalIcoin;
}
