/*
 * Previews a song with its lyrics inside the lyrics editor: a MediaPlayer plays the audio while a
 * KaraokeDisplay is moved along by progressUpdater every 100 ms. loadAndPlay turns the editor's
 * lyric into lines and prepares the song once on a background task. The play button then starts or
 * pauses playback, and the seek bar seeks during playback. The player, handler, seek bar, time
 * view, display and lyric offset are static, so the most recently built view owns them. The static
 * refreshLyrics, releasePlayer and progressUpdater act on that view. The context passed in must be
 * a LyricsEditorActivity, because it is cast to one.
 */
package zalroria.ikara.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Line;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.lyrics.KaraokeDisplay;

@SuppressLint("SetJavaScriptEnabled")
public class PreviewView extends RelativeLayout {

	/**
	 * This is replaced by each new instance; refreshLyrics and progressUpdater use whichever
	 * instance was built last.
	 */
	private static KaraokeDisplay karaokeDisplay;
	private LinearLayout lyricsLayout;
	private Context context;
	// Media player
	public static MediaPlayer mediaPlayer = null;
	private ImageButton playButton;
	public static Handler handler = new Handler();
	private static SeekBar seekBar;
	private static TextView timeView;
	private static String durationText = null;
	private static String currentTimeText = null;
	private SharedPreferences preferences = null;
	/**
	 * This is set only after a successful prepare, so later loadAndPlay calls update the lyric
	 * lines without reloading the audio.
	 */
	private boolean prepared = false;
	/**
	 * The offset is counted in steps of 100 ms, added to the playback position before the display
	 * is updated. For example, offset 3 at 12000 ms gives (12000 + 300) / 1000 = 12.3 s. Being
	 * static, it carries over to later instances.
	 */
	public static int lyricOffset = 0;
	private TextView offsetText;
	private ImageButton offsetUpButton;
	private ImageButton offsetDownButton;
	
	public PreviewView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.preview_view,null);
		this.addView(view);
		
		lyricsLayout = (LinearLayout)view.findViewById(R.id.karaokeDisplayElement);
		karaokeDisplay = new KaraokeDisplay(
				(LyricsEditorActivity) context,lyricsLayout);
		
		// Media Player elements
		playButton = (ImageButton) view.findViewById(R.id.imageButton1);
		timeView = (TextView) view.findViewById(R.id.textView1);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
		
		preferences= PreferenceManager.getDefaultSharedPreferences(context);
		
		//Offset elements
		offsetDownButton = (ImageButton)view.findViewById(R.id.imageButton2);
		offsetUpButton = (ImageButton)view.findViewById(R.id.imageButton3);
		offsetText = (TextView)view.findViewById(R.id.textView4);
		offsetDownButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				lyricOffset--;
				offsetText.setText(String.valueOf(lyricOffset));
			}
		});
		
		offsetUpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				lyricOffset++;
				offsetText.setText(String.valueOf(lyricOffset));
			}
		});
		
		playButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					if (mediaPlayer != null) {
						// Pausing stops the updater and disables seeking. Resuming posts the
						// updater after 100 ms, enables the seek bar and resyncs the display to
						// the new position.
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
							playButton.setBackgroundResource(R.drawable.play36p);
							seekBar.setEnabled(false);
							if ((handler != null && (progressUpdater != null))) {
								handler.removeCallbacks(progressUpdater);
							}
						} else {
							mediaPlayer.start();
							handler.postDelayed(progressUpdater, 100);
							playButton.setBackgroundResource(R.drawable.pause36p);
							seekBar.setEnabled(true);
							karaokeDisplay.resync();
						}
					}
				} catch (IllegalStateException e) {
					Utils.logException(e);
				}
			}

		});
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				// notification that the user has finished a touch gesture
				try {
					// A seek is applied only while playing; when paused the bar is disabled, so
					// this path is not normally reached.
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						int duration = seekBar.getProgress();
						mediaPlayer.seekTo(duration);
						karaokeDisplay.resync();
					}
				} catch (IllegalStateException e) {
					Utils.logException(e);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				// notification that the user has started a touch gesture

			}

			public void onProgressChanged(SeekBar seekBar, int duration,
					boolean fromUser) {
				// notification that the progress level has changed
			}
		});
		
		KaraokeDisplay.setLabels(getResources().getString(R.string.ready), getResources().getString(R.string.instrumental));
		// The line count is stored as a string (default "3"), and the three colours are stored as
		// ints and converted to ARGB for the display.
		karaokeDisplay.setStyle(Integer.parseInt(preferences.getString("number_of_lyric_lines", "3")),
				 ColorPickerPreference.convertToARGB(preferences.getInt("color_of_male_lyric",ColorPickerPreference.convertToColorInt("#ff065BC4"))),
				 ColorPickerPreference.convertToARGB(preferences.getInt("color_of_female_lyric", ColorPickerPreference.convertToColorInt("#ffff00ff"))),
				 ColorPickerPreference.convertToARGB(preferences.getInt("color_of_duet_lyric", ColorPickerPreference.convertToColorInt("#ff4CB749"))));
	}

	public final void loadAndPlay() {
		// The editor's lyric is serialized to JSON and parsed back, which yields the Line list the
		// display needs.
		String lyricString = Utils.toJson(((LyricsEditorActivity) context).lyric);

		ArrayList<Line> lines = Utils.parseLines(lyricString);
		karaokeDisplay.setLines(lines);
		// Only the first successful call prepares audio; a failed prepare leaves prepared false,
		// so the next call tries again.
		if (!prepared) {
			Song song = ((LyricsEditorActivity) context).song;
			new PlaySongById().execute(song);
		}
	}
	
	public static void refreshLyrics(){
		karaokeDisplay.refresh();
	}
	
	public final void pausePlayback(){
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					playButton
							.setBackgroundResource(R.drawable.play36p);
					seekBar.setEnabled(false);
					if ((handler != null && (progressUpdater != null))) {
						handler.removeCallbacks(progressUpdater);
					}
				}
			}
		} catch (IllegalStateException e) {Utils.logException(e);}
	}
	/**
	 * This stops the shared player if it is playing and releases it; an IllegalStateException from
	 * the player is only logged.
	 */
	public static void releasePlayer() {
		try {
			if(mediaPlayer != null){
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			}
		} catch (IllegalStateException e) {Utils.logException(e);}
	}
	/**
	 * The background result is the string "SUCCESSFUL" or "UNSUCCESSFUL", which onPostExecute
	 * compares to choose what to show.
	 */
	private class PlaySongById extends AsyncTask<Song, Integer, String> {
		private Song song;

		@Override
		protected String doInBackground(Song... arg0) {
			return prepareSong(arg0);
		}

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(context, "",
					"Loading. Please wait...", true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// After a successful prepare, the button shows play and seeking stays off until the
			// user starts playback. The seek bar maximum is the duration in milliseconds, matching
			// the positions the updater writes to it.
			if (result.equals("SUCCESSFUL")) {
				try {
					playButton.setBackgroundResource(R.drawable.play36p);
					seekBar.setEnabled(false);
					durationText = Utils.formatMillis(mediaPlayer.getDuration());
					seekBar.setMax(mediaPlayer.getDuration());
					prepared = true;
				} catch (IllegalStateException e) {
					Utils.logException(e);
				}
			} else if (result.equals("UNSUCCESSFUL")) {
				Utils.showToast(context,
						String.format(context.getResources().getString(R.string.playingError), song.songName));
			}
			// The loading dialog is dismissed for every result.
			progressDialog.dismiss();
		}

		/**
		 * Any previous player is stopped and released, and a pending updater is removed, before a
		 * new player is created, so two players never feed the same views.
		 */
		private String prepareSong(Song... songs) {
			song = songs[0];
			try {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
				}
			} catch (IllegalStateException e) {Utils.logException(e);}
			if ((handler != null && (progressUpdater != null))) {
				handler.removeCallbacks(progressUpdater);
			}

			String voidString = "SUCCESSFUL";
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// localSongUrl is preferred and opened as a file. Next, a songUrl containing
				// "zalroria.ikara" is also opened as a local file path. Any other songUrl is
				// handed to the player as it stands.
				if (song.localSongUrl != null){
					FileInputStream fis = new FileInputStream(song.localSongUrl);
					try {
						mediaPlayer.setDataSource(fis.getFD());
					} finally {
						// The stream is closed as soon as setDataSource returns; the player has
						// already taken the descriptor.
						fis.close();
					}
				}
				else if (song.songUrl != null
						&& song.songUrl.contains("zalroria.ikara")){
					FileInputStream fis = new FileInputStream(song.songUrl);
					try {
						mediaPlayer.setDataSource(fis.getFD());
					} finally {
						fis.close();
					}
				}
				else
					mediaPlayer.setDataSource(song.songUrl);
				mediaPlayer.setLooping(false);
				// prepare() blocks, which is allowed here because it runs inside doInBackground.
				mediaPlayer.prepare();

				mediaPlayer.setVolume(1f, 1f);
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							// When playback ends, the button returns to play, seeking is disabled
							// and the updater is removed.
							public void onCompletion(MediaPlayer mp) {
								playButton
										.setBackgroundResource(R.drawable.play36p);
								seekBar.setEnabled(false);
								if ((handler != null && (progressUpdater != null))) {
									handler.removeCallbacks(progressUpdater);
								}
							}
						});
				// The updater is posted although playback has not started yet; it runs once, sees
				// the player is not playing, and does not post itself again.
				handler.postDelayed(progressUpdater, 100);
			} catch (IOException e) {Utils.logException(e); voidString = "UNSUCCESSFUL";} catch (IllegalStateException e) {Utils.logException(e); voidString = "UNSUCCESSFUL";}
			return voidString;
		}
	}

	public static Runnable progressUpdater = new Runnable() {

		public void run() {
			try {

				// The updater posts itself again only while the player is playing, so the loop
				// ends by itself once playback pauses or finishes.
				if (mediaPlayer.isPlaying()) {
					handler.postDelayed(this, 100);
					int dur = mediaPlayer.getCurrentPosition();
					karaokeDisplay.updateTime(((float) dur+lyricOffset*100) / 1000);
					currentTimeText = Utils.formatMillis(dur);
					timeView.setText(currentTimeText + "/" + durationText);
					// The current position in milliseconds drives the time label and the seek bar,
					// and with the offset added it also drives the lyrics.
					seekBar.setProgress(dur);
				}
			} catch (IllegalStateException e) {
				Utils.logException(e);
			}

		}
	};


	
}
