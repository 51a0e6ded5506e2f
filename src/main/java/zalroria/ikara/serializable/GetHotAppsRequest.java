/*
 * Request with a bundle id, a list of exclusions, language, platform and user id. The exclusions
 * list starts null.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;

public class GetHotAppsRequest implements Serializable {

    public String bundleId;

    public ArrayList<String> exclusions;

    public String language;

    public String platform;

    public String userId;
}
