/*
 * A lyric and its metadata. type sits beside the constants PLAINTEXT = 0 and XML = 1. The
 * remaining fields hold ids, key, owner, rating totals, the user's own rating, a URL, a date and a
 * performance type.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.Date;

public class Lyric implements Serializable{
	public static final long PLAINTEXT = 0;
	public static final long XML = 1;
	public Long type;
	public String content;
	public Long _id;
	public String key;
	public String ownerId;
	public Long privatedId;
	public Long totalRating;
	public Long ratingCount;
	public Integer yourRating;
	public String url;
	public Date date;
	public Long openningNo;
	public String performanceType;
	
	public Lyric(){
	}
}
