/*
 * Contact with id, name, type and a list of values that starts empty.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class Contact {

    public String id;

    public String name;

    public String type;

    public ArrayList<String> values = new ArrayList<String>();
}
