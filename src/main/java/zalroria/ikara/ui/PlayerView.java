/*
 * Hosts the lyrics editor's preview player: a karaoke lyric display, play/pause button, seek bar,
 * time label and offset buttons. The media player, handler, seek bar, time label, karaoke display,
 * offset and ticker are static, so the listeners, load task and ticker share one set, and the most
 * recently built view's widgets are the ones they drive. loadLyrics pushes the editor's lyrics to
 * the display and starts the background load; pausePlayback and releasePlayer stop playback from
 * outside.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Line;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.lyrics.KaraokeDisplay;

public final class PlayerView extends RelativeLayout {

	Context context;
	ImageButton playPauseButton;
	private ImageButton offsetDownButton, offsetUpButton;
	TextView offsetText;
	private LinearLayout karaokeContainer;
	public static MediaPlayer mediaPlayer = null;
	/**
	 * new Handler() binds to the looper of the thread that first loads this class.
	 */
	public static Handler handler = new Handler();
	static SeekBar seekBar;
	static TextView timeText;
	static String durationText = null, positionText = null;
	static KaraokeDisplay karaokeRenderer;
	/**
	 * Lyric timing shift in 100 ms steps, added to the playback position by the ticker; being
	 * static, it carries over to new views.
	 */
	public static int offset = 0;
	private SharedPreferences prefs = null;
	/**
	 * Set only after a successful load, so loadLyrics starts another load on each call until one
	 * succeeds.
	 */
	boolean loaded = false;
	public static Runnable progressTicker = new PlaybackTicker();

	public PlayerView(Context a) {
		super(a);
		context = a;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.preview_view, null);
		addView(content);
		karaokeContainer = (LinearLayout) content.findViewById(R.id.karaokeDisplayElement);
		karaokeRenderer = new KaraokeDisplay();
		// The context must be a LyricsEditorActivity; the casts here and in loadLyrics fail
		// otherwise.
		karaokeRenderer.attachViews((LyricsEditorActivity) a, karaokeContainer);
		playPauseButton = (ImageButton) content.findViewById(R.id.imageButton1);
		timeText = (TextView) content.findViewById(R.id.textView1);
		seekBar = (SeekBar) content.findViewById(R.id.seekBar1);
		prefs = PreferenceManager.getDefaultSharedPreferences(a);
		offsetDownButton = (ImageButton) content.findViewById(R.id.imageButton2);
		offsetUpButton = (ImageButton) content.findViewById(R.id.imageButton3);
		offsetText = (TextView) content.findViewById(R.id.textView4);
		offsetDownButton.setOnClickListener(new OffsetDecrementListener(this));
		offsetUpButton.setOnClickListener(new OffsetIncrementListener(this));
		playPauseButton.setOnClickListener(new PlayPauseListener(this));
		seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
		KaraokeDisplay.setStatusTexts(getResources().getString(R.string.ready), getResources().getString(R.string.instrumental));
		// Male, female and duet lyric colours come from preferences, with fixed defaults when
		// unset.
		karaokeRenderer.setColors(ColorPickerPreference.convertToARGB(prefs.getInt("color_of_male_lyric", ColorPickerPreference.convertToColorInt("#ff065BC4"))),
				ColorPickerPreference.convertToARGB(prefs.getInt("color_of_female_lyric", ColorPickerPreference.convertToColorInt("#ffff00ff"))),
				ColorPickerPreference.convertToARGB(prefs.getInt("color_of_duet_lyric", ColorPickerPreference.convertToColorInt("#ff4CB749"))), true);
	}

	public final void loadLyrics() {
		// Long lyric lines are split before conversion to the display's line format.
		ArrayList<Line> rl = Utils.toSimpleLines(AppUtils.splitLongLines(((LyricsEditorActivity) context).lyrics));
		karaokeRenderer.setLyrics(rl);
		if (!loaded) {
			Song song = ((LyricsEditorActivity) context).song;
			PlayerLoadTask asyncTask = new PlayerLoadTask(this);
			asyncTask.execute(new Song[] { song });
		}
	}

	/**
	 * Resets the karaoke display, the same step taken on resume and after a seek.
	 */
	public static void refreshDisplay() {
		karaokeRenderer.reset();
	}

	/**
	 * Unlike the play/pause toggle this only ever pauses, so callers may invoke it whatever the
	 * player state.
	 */
	public final void pausePlayback() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				playPauseButton.setImageResource(R.drawable.play36p);
				seekBar.setEnabled(false);
				if (handler != null && progressTicker != null) {
					handler.removeCallbacks(progressTicker);
				}
			}
		} catch (IllegalStateException e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * Stops the shared player if it is playing, then releases it; an IllegalStateException is
	 * logged rather than thrown.
	 */
	public static void releasePlayer() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		} catch (IllegalStateException e) {
			AppUtils.logException(e);
		}
	}
}
