/*
 * Reply with account type, expiry date, icoin total and message.
 */
package zalroria.ikara.serializable;

import java.util.Date;

public class GetAccountInfoResponse {

    public String accountType;

    public Date expiredDate;

    public String message;

    public Long totalIcoin;
}
