/*
 * Serializable response wrapping the one Song that was fetched.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class GetSongResponse implements Serializable{

	public Song song;
}
