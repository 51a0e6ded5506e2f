/*
 * Login reply with Firebase token, jid, password, status, message and the returned user profile.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class ConnectUsingAccountKitResponse implements Serializable {

    public String firebaseToken;

    public String jid;

    public String message;

    public String password;

    public String status;

    public User user;
}
