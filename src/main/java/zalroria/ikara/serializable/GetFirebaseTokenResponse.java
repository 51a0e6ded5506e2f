/*
 * Holder pairing a Firebase token with a Facebook id, both starting null.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class GetFirebaseTokenResponse implements Serializable {
    public String firebaseToken = null;
    public String facebookId = null;
}
