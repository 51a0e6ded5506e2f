package zalroria.ikara;

/**
 * One row of a context menu. The menu adapters give each row one of these ids, and the dialogs act
 * on the id, so a row and the action that handles it share one value.
 */
public final class ContextMenuItem {
	public static final int PLAY = 1, SING = 2, SAVE = 3, DELETE = 4, DOWNLOAD = 5, RESET = 6;
	public static final int RECORD = SING, ADD_TO_FAVORITES = SAVE, REMOVE_FROM_FAVORITES = DELETE, REMOVE_FROM_SDCARD = RESET;
	public static final int EDIT_LYRICS = 7, VIEW_LYRICS = 8, RATE_LYRICS = 9, EDIT_RECORDING = 10, CONVERT = 11,
			UPLOAD = 12, RECORDING_OPTIONS = 13, REFRESH = 14;
	public static final int PLAY_RECORDING = PLAY, SELECT_LYRIC = VIEW_LYRICS, DOWNLOAD_TO_SDCARD = DOWNLOAD,
			CONVERT_TO_MP3 = CONVERT, UPLOAD_RECORDING = UPLOAD, UPDATE_RECORDING = REFRESH, SHARE_RECORDING = RECORDING_OPTIONS;
	public static final int SHARE = 15, TWITTER = 16, OPEN_LINK = 17, COPY_LINK = 18, EMAIL = 19;
	public static final int SHARE_FACEBOOK = SHARE, SHARE_TWITTER = TWITTER, SHARE_MAIL = EMAIL;

	public final int id;
	public final String title;
	public final int icon;

	public ContextMenuItem(int id, String title, int icon) {
		this.id = id;
		this.title = title;
		this.icon = icon;
	}
}
