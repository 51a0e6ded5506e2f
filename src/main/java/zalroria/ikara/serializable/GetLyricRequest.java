/*
 * Request for a lyric's content, named by its key, on behalf of a user.
 */
package zalroria.ikara.serializable;

public class GetLyricRequest {

	public String userId;
	public String lyricKey;
}
