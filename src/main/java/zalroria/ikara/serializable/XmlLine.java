/*
 * A lyric line held as a list of XmlWord entries plus a sex value.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class XmlLine {

	public ArrayList<XmlWord> words;
	public String sex;

}
