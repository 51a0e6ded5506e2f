/*
 * Reply giving account type, expiry date, icoin total, message and status.
 */
package zalroria.ikara.serializable;

import java.util.Date;

public class BuyVipResponse {
    public String accountType;
    public Date expiredDate;
    public String message;
    public String status;
    public Long totalIcoin;
}
