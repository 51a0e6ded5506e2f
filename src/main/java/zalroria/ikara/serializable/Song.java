/*
 * A song's catalog data plus local state: names, lyrics and the selected lyric, local and remote
 * audio URLs, pitch shift, owner and video id. status holds NORMAL, FAVORITE, DOWNLOADING or
 * DOWNLOADED and starts at NORMAL.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.List;

public class Song implements Serializable{
	public static final int NORMAL = 0;
	public static final int FAVORITE = 1;
	public static final int DOWNLOADING = 2;
	public static final int DOWNLOADED = 3;
	
	public long _id;
	public String songName;
	public String singerName;
	public long numberOfLyrics;
	public String viewCounter;
	public String approvedLyric;
	public int status = NORMAL;
	public List<Lyric> lyrics;
	public String localSongUrl;
	public String songUrl;
	public Lyric selectedLyric;
	public int counter = 0;
	public String thumbnailUrl;
	public String originalSongUrl;
	public long pitchShift;
	public boolean isPlayMp3Stream;
	public User owner;
	public String videoId;
	
	/**
	 * Songs match on _id alone, so two copies that differ in status or URLs are still equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Song && ((Song)o)._id == this._id;
	};
}
