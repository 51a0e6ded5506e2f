/*
 * Plain holder for an access token, an id and a refresh-interval string, all public.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class AccessTokenAccountKit implements Serializable {

    public String access_token;

    public String id;

    public String token_refresh_interval_sec;
}
