/*
 * Request carrying one user's rating for the lyric with the given key.
 */
package zalroria.ikara.serializable;

public class RateLyricsRequest {

	public String userId;
	public String lyricKey;
	public Integer userRating;
}
