/*
 * A lyric held as a list of XmlLine entries, each carrying its words.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class Lyrics {
	
	public ArrayList<XmlLine> lines; 

	public Lyrics(){
	}
}
