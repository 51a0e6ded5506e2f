/*
 * Response holding a lyric's content as a single string.
 */
package zalroria.ikara.serializable;

public class GetLyricResponse {

	public String content;
}
