/*
 * Holds a keyword list that the constructor creates empty, so it starts non-null.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;

public class KeyWordSearch implements Serializable {

    public ArrayList<String> arrKeyword;

    public KeyWordSearch(){
        arrKeyword = new ArrayList<>();
    }
}
