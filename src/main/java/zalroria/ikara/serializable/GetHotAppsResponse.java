/*
 * Reply wrapping an apps list that is created empty.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class GetHotAppsResponse {

    public ArrayList<App> apps = new ArrayList<>();
}
