/*
 * Times lyrics against the song audio: a shared static MediaPlayer plays the song, and buttons
 * stamp the current playback second onto the current word, step to the next word, or seek to the
 * previous or next line as computed by LyricsShowView. loadSong passes the activity's lyrics to
 * the display and, until a load succeeds, starts a PlaySongTask that builds and prepares the
 * player. The player, handler, seek bar, time label and progress runnable are static and shared
 * with PlaySongTask; the runnable refreshes the time label and seek bar every 100 ms while audio
 * plays. The four sync buttons are enabled whenever playback is started here and disabled on pause
 * or completion.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Song;

public final class LyricsSyncView extends RelativeLayout implements WordSelectionListener {
	Context context = null;
	Button syncButton;
	Button nextWordButton;
	Button nextLineButton;
	Button previousLineButton;
	LyricsShowView lyricsView;
	boolean ready = false;
	ImageButton playButton;
	/**
	 * Static, so the progress runnable and PlaySongTask update the widgets of the most recently
	 * constructed view.
	 */
	static SeekBar seekBar;
	static TextView timeLabel;
	/**
	 * Created and prepared by PlaySongTask, which leaves the four sync buttons disabled until play
	 * is pressed.
	 */
	public static MediaPlayer mediaPlayer = null;
	public static Handler handler = new Handler();

	/**
	 * Formatted total length, set after a successful prepare and shown after the slash in the time
	 * label.
	 */
	static String duration = null;
	static String position = null;

	public LyricsSyncView(Context context) {
		super(context);
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.sync_view, null);

		lyricsView = (LyricsShowView) view.findViewById(R.id.lyricsShowView);
		syncButton = (Button) view.findViewById(R.id.syncButton);
		nextWordButton = (Button) view.findViewById(R.id.nextWordButton);
		previousLineButton = (Button) view.findViewById(R.id.previousLineButton);
		nextLineButton = (Button) view.findViewById(R.id.nextLineButton);

		syncButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Player position in milliseconds becomes seconds, e.g. 12345 ms stamps 12.345.
				lyricsView.syncCurrentWord((float)mediaPlayer.getCurrentPosition()/1000);	
			}
		});

		nextWordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				lyricsView.advanceToNextWord();				
			}
		});

		previousLineButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The rewind time comes back in seconds and is rounded to milliseconds for seekTo,
				// e.g. 3.2 becomes 3200.
				float time = lyricsView.computeRewindTime((float)mediaPlayer.getCurrentPosition()/1000);
				mediaPlayer.seekTo(Math.round(time*1000));
			}
		});

		nextLineButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mediaPlayer.getCurrentPosition();
				// Null means there is no following line, so playback stays where it is.
				Float t = lyricsView.nextLineStartTime();
				if (t != null) {
					mediaPlayer.seekTo(Math.round(t*1000));
				}
			}
		});
		addView(view);

		playButton = (ImageButton) view.findViewById(R.id.imageButton1);
		timeLabel = (TextView) view.findViewById(R.id.textView1);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar1);

		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
							playButton.setImageResource(R.drawable.play36p);
							syncButton.setEnabled(false);
							nextWordButton.setEnabled(false);
							nextLineButton.setEnabled(false);
							previousLineButton.setEnabled(false);

							if (handler != null && progressUpdater != null) {
								handler.removeCallbacks(progressUpdater);
							}
						} else {
							mediaPlayer.start();
							// Removing before posting leaves a single pending update, so repeated
							// play presses do not stack 100 ms loops.
							if (handler != null && progressUpdater != null) {
								handler.removeCallbacks(progressUpdater);	
							}
							handler.postDelayed(progressUpdater, 100);
							playButton.setImageResource(R.drawable.pause36p);
							syncButton.setEnabled(true);
							nextWordButton.setEnabled(true);
							nextLineButton.setEnabled(true);
							previousLineButton.setEnabled(true);
						}
					}
				} catch (IllegalStateException e) {
					AppUtils.logException(e);
				}
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			/* (non-Javadoc)
			 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
			 */
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				try {
					if (mediaPlayer != null) {
						// The seek bar's maximum is the duration in milliseconds, so its progress
						// is a position in milliseconds. Releasing the thumb always resumes
						// playback and moves the lyric highlight to the same time.
						int timeMillis = sb.getProgress();		
						mediaPlayer.start();
						mediaPlayer.seekTo(timeMillis);
						lyricsView.seekToTime((float)timeMillis/1000);
						if (handler != null && progressUpdater != null) {
							handler.removeCallbacks(progressUpdater);	
						}
						handler.postDelayed(progressUpdater, 100);
						playButton.setImageResource(R.drawable.pause36p);
						syncButton.setEnabled(true);
						nextWordButton.setEnabled(true);
						nextLineButton.setEnabled(true);
						previousLineButton.setEnabled(true);
					}
				} catch (IllegalStateException e) {
					AppUtils.logException(e);
				}
			}

			/* (non-Javadoc)
			 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
			 */
			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}

			/* (non-Javadoc)
			 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
			 */
			@Override
			public void onProgressChanged(SeekBar sb, int progress,
					boolean fromUser) {				

			}


		});

	}

	/**
	 * Lyrics are handed to the display on every call, but the audio is loaded and the cursor reset
	 * to the first line and word only while ready is false; ready turns true only after a
	 * successful prepare, so a failed load is retried on the next call.
	 */
	public void loadSong() {
		lyricsView.setLyrics(((LyricsEditorActivity)context).lyricsText, ((LyricsEditorActivity)context).lyrics);
		if (!ready) {
			Song song = ((LyricsEditorActivity)context).song;
			new PlaySongTask(this).execute(song);
			lyricsView.setCurrentLine(0);
			lyricsView.setCurrentWord(0);
		}
	}

	public static Runnable progressUpdater = new Runnable() {

		public void run() {
			try {
				// Reschedules only while playing, so the loop ends on pause or completion until
				// play or a seek posts it again; a call on a released player throws
				// IllegalStateException, which is logged and also ends the loop.
				if (mediaPlayer.isPlaying()) {
					handler.postDelayed(this, 100);
					int currentPosition = mediaPlayer.getCurrentPosition();
					position = AppUtils.formatTimeMillis(currentPosition);
					timeLabel.setText(position + "/" +duration);
					seekBar.setProgress(currentPosition);
				}
			} catch (IllegalStateException e) {
				AppUtils.logException(e);
			}

		}			
	};

	/**
	 * Maps a touch to a word's time; null when no word is hit. While playing it just seeks. When
	 * paused it starts the player, seeks, and a one-shot listener pauses it and removes itself
	 * once the seek completes, leaving playback paused at that word; only this branch sets the
	 * seek bar, since the runnable does it during playback.
	 */
	public void seekToTouch(int x, int y) {
		if (mediaPlayer != null) {
			Float time = lyricsView.seekToWord(x,y);
			if (time != null) {
				if (mediaPlayer.isPlaying()) {	
					mediaPlayer.seekTo(Math.round(time*1000));
				} else {
					mediaPlayer.start();
					mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

						@Override
						public void onSeekComplete(MediaPlayer mp) {
							mp.pause();
							mp.setOnSeekCompleteListener(null);
						}
					});
					mediaPlayer.seekTo(Math.round(time*1000));
					seekBar.setProgress(Math.round(time*1000));
				}
			}			
		}
	}

	public void pauseSong() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				playButton.setImageResource(R.drawable.play36p);
				syncButton.setEnabled(false);
				nextWordButton.setEnabled(false);
				nextLineButton.setEnabled(false);
				previousLineButton.setEnabled(false);
				if (handler != null && progressUpdater != null) {
					handler.removeCallbacks(progressUpdater);
				}
			}
		} catch (IllegalStateException e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * Stops the shared player if it is playing and then releases it; IllegalStateException from
	 * either call is logged.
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
