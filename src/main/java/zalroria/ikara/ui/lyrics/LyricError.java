/*
 * Holds a status code and the line, column and offset range of a lyric error.
 */
package zalroria.ikara.ui.lyrics;

public class LyricError {

	public static int STATUS_OK = 0;
	public static int STATUS_ERROR = 1;

	public int errorCode;
	public int errorLine;
	public int errorColumn;
	public int startOffset;
	public int endOffset;
}
