package zalroria.ikara.serializable;

import java.io.Serializable;

/**
 * A row of the app's option dialogs and popup menus: the id is the action code returned by the
 * adapters' getItemId, icon a drawable resource id, description may be null.
 */
public class MenuItem implements Serializable {

    public int id;

    public String title;

    public int icon;

    public String description;

    public MenuItem(int id, String title, int icon, String description) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.description = description;
    }
}
