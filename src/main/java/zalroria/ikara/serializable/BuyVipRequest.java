/*
 * Request with a primitive day count to extend, which defaults to 0, plus user and client fields.
 */
package zalroria.ikara.serializable;

public class BuyVipRequest {

    public long dayToExtend;

    public String facebookId;

    public String language;

    public String packageName;

    public String password;

    public String platform;

    public String userId;
}
