/*
 * Request for adding a lyric to a song, with the user, song id, parent lyric, content and type.
 */
package zalroria.ikara.serializable;

public class AddLyricRequest {

	public String userId;
	public long songId;
	public String parentLyric;
	public String lyricContent;
	public Long type;
}
