/*
 * Connect reply with Firebase token, jid, password, status and message.
 */
package zalroria.ikara.serializable;

public class ConnectUsingFacebookResponse {

    public String firebaseToken;

    public String jid;

    public String message;

    public String password;

    public String status;
}
