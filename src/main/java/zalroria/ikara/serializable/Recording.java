/*
 * Holds a recording's local and online state in one serializable bean: song and lyric, owner, file
 * and video locations, effects, processing status, ratings, counters and rank. The STATUS_
 * constants give the int values 0 to 5. clone is a shallow field copy from Object.clone, so a copy
 * shares its Song, User, Effects and Lyric objects with the original. equals chooses an identity
 * in priority order: recordingId if set, else _id, else the object itself.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.Date;

public class Recording implements Serializable, Cloneable {
	public static final int STATUS_NEW = 0;
	public static final int STATUS_WAITING = 1;
	public static final int STATUS_MIXED = 2;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_CHANGED = 4;
	public static final int STATUS_DELETED = 5;
	
	public Long totalRating;
	public Long ratingCount;
	public Float avgRating;
	public Integer yourRating;
	public Song song;
	public Long _id;
	public String recordingId;
	public String selectedLyric;
	public String ownerId;
	public long songId;
	public User owner;
	public String vocalUrl;
	public int bitRate;
	public int noChannels;
	public String onlineVocalUrl;
	public String onlineMp3Recording = null;
	public int status;
	public String onlineRecordingUrl;
	public String yourName;
	public String message;
	public int delay;
	public Long viewCounter;
	public Long noLike;
	public Long noComment;
	public Effects effects;
	public int playWithMusic;
	public Date recordingTime;
	public Long statusOfProcessing;
	public boolean isPlaying;
	public Long _idLocal;
	public Long onlineId;
	public String language;
	public String sex;
	public String deviceName;
	public String recordDevice;
	public String typeRecoring;
	public String performanceType;
	public String privacyLevel;
	public String contestStatus;
	public String note;
	public Lyric lyric;
	public User owner2;
	public String originalRecording;
	public String localDuetSongUrl;
	public String localVideoUrl;
	public String onlineVideoUrl;
	public String mixedRecordingVideoUrl;
	public String subVideoUrl;
	public String playWithSubVideo;
	public String thumbnailImageUrl;
	public int widthVideo;
	public int heighVideo;
	public int rotate;
	public boolean isConvertToMp4;
	public boolean isLiked;
	public Long featCounter;
	public Long rank;
	public String rankType;
	public Long score;
	public Long scorePlus;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies the fields shallowly, and declaring Cloneable keeps it from
		// throwing.
		return super.clone();
	}
	
	/**
	 * The identity is chosen from this side only. If this.recordingId is set, a Recording whose
	 * recordingId is null never matches, even with the same _id. Two recordings with null
	 * recordingId and _id 7 are equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean value = false;
		if (o == null || !(o instanceof Recording)) {
			value = false;
		} else {
			if (this.recordingId != null) {
				value = this.recordingId.equals(((Recording)o).recordingId);
			} else {
				if (this._id != null) {
					value = this._id.equals(((Recording)o)._id);
				} else {
					value = (this == o);
				}
			}
		}
		
		return value;
	}
}
