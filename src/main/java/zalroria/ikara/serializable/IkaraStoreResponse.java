/*
 * Reply wrapping a list of store items, null until assigned.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;

public class IkaraStoreResponse implements Serializable {

    public ArrayList<IkaraStoreItem> products;
}
