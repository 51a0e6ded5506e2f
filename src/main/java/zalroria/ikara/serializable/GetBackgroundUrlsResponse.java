/*
 * Reply listing urls, with callback preset to the string GetBackgroundUrls.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class GetBackgroundUrlsResponse {

    public String callback = "GetBackgroundUrls";

    public ArrayList<String> urls;
}
