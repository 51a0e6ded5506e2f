/*
 * Request for one song by its numeric id, on behalf of a user.
 */
package zalroria.ikara.serializable;

public class GetSongRequest {
	public String userId;
	public long songId;
}
