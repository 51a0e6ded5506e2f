/*
 * Holds a line and word index into the lyrics, compared by value, and can step back one word
 * across a line boundary.
 */
package zalroria.ikara.ui.lyrics;

import zalroria.ikara.serializable.Lyrics;

public class Position {
	public Integer lineIndex, wordIndex;
	public Position(int lineIndex, int wordIndex) {
		this.lineIndex = lineIndex; this.wordIndex = wordIndex;
	}
	@Override
	public boolean equals(Object o) {
		// Assumes o is a non-null Position and compares both indices by value, with two nulls
		// counting as equal.
		Position temp=(Position)o;
		return (this.lineIndex==null ? temp.lineIndex==null : this.lineIndex.equals(temp.lineIndex))
				&&(this.wordIndex==null ? temp.wordIndex==null : this.wordIndex.equals(temp.wordIndex));
	}
	@Override
	public int hashCode() {
		// Combines the same two fields as equals, so equal positions hash alike.
		return 31 * (lineIndex==null ? 0 : lineIndex.hashCode()) + (wordIndex==null ? 0 : wordIndex.hashCode());
	}
	
	public final Position previous(Lyrics lyricsInObject) {
		Position position = null;
		try{
		if (wordIndex>0)
			position = new Position(lineIndex, wordIndex-1);
		else if (lyricsInObject.lines.get(lineIndex-1).words.size()>0)
			position = new Position(lineIndex-1, lyricsInObject.lines.get(lineIndex-1).words.size()-1);
		}
		catch (Exception ex) {}
		return position;
	}
}
