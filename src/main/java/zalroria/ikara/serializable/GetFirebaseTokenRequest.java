/*
 * Holder for a Facebook id, explicitly null at first, and a password.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class GetFirebaseTokenRequest implements Serializable {
    public String facebookId = null;
    public String password;
}
