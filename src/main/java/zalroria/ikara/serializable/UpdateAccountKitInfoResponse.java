package zalroria.ikara.serializable;

/**
 * status "OK" on success; otherwise message says why.
 */
public class UpdateAccountKitInfoResponse {

    public String message;

    public String status;
}
