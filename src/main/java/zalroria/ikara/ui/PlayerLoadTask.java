/*
 * Loads the song for the lyrics editor's preview player in the background and reports the outcome
 * as the string SUCCESSFUL or UNSUCCESSFUL. The background step releases any previous shared
 * MediaPlayer, then builds and prepares a new one from a local file or a URL. On the UI thread a
 * progress dialog is shown before the load and dismissed after it; on success the play button,
 * seek bar range and duration text are set up and the view is marked loaded, and on failure a
 * toast names the song.
 */
package zalroria.ikara.ui;

import static zalroria.ikara.ui.PlayerView.durationText;
import static zalroria.ikara.ui.PlayerView.handler;
import static zalroria.ikara.ui.PlayerView.mediaPlayer;
import static zalroria.ikara.ui.PlayerView.progressTicker;
import static zalroria.ikara.ui.PlayerView.seekBar;

import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;

import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Song;

final class PlayerLoadTask extends AsyncTask {

	final PlayerView owner;
	private ProgressDialog progressDialog;
	/**
	 * Kept from the background step so the failure toast can name the song.
	 */
	private Song song;

	protected final Object doInBackground(Object[] input) {
		Song[] songs = (Song[]) input;
		return prepareSong(songs);
	}

	protected final void onPostExecute(Object resultObject) {
		String result = (String) resultObject;
		super.onPostExecute(result);
		// prepareSong returns only one of these two strings.
		if (result.equals("SUCCESSFUL")) {
			try {
				owner.playPauseButton.setImageResource(R.drawable.play36p);
				// Playback starts paused with the seek bar disabled; the play button enables it.
				seekBar.setEnabled(false);
				durationText = AppUtils.formatTimeMillis(mediaPlayer.getDuration());
				// Seek bar units are milliseconds, matching getCurrentPosition and seekTo.
				seekBar.setMax(mediaPlayer.getDuration());
				owner.loaded = true;
			} catch (IllegalStateException e) {
				AppUtils.logException(e);
			}
		} else if (result.equals("UNSUCCESSFUL")) {
			AppUtils.showToast(owner.context, String.format(owner.context.getResources().getString(R.string.playingError), song.songName));
		}
		progressDialog.dismiss();
	}

	PlayerLoadTask(PlayerView o) {
		owner = o;
	}

	protected final void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(owner.context, "", "Loading. Please wait...", true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	private String prepareSong(Song... input) {
		String result = "";
		song = input[0];
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			}
		} catch (IllegalStateException e) {
			AppUtils.logException(e);
		}
		if (handler != null && progressTicker != null) {
			handler.removeCallbacks(progressTicker);
		}
		try {
			FileInputStream fileInputStream;
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (song.localSongUrl != null) {
				// Local files are passed by file descriptor; MediaPlayer lets the caller close the
				// descriptor once setDataSource returns, which the finally block does.
				fileInputStream = new FileInputStream(song.localSongUrl);
				try {
					mediaPlayer.setDataSource(fileInputStream.getFD());
				} finally {
					fileInputStream.close();
				}
			} else if (song.songUrl != null && song.songUrl.contains("zalroria.ikara")) {
				fileInputStream = new FileInputStream(song.songUrl);
				try {
					mediaPlayer.setDataSource(fileInputStream.getFD());
				} finally {
					fileInputStream.close();
				}
			} else {
				mediaPlayer.setDataSource(song.songUrl);
			}
			mediaPlayer.setLooping(false);
			// prepare blocks until the source is ready, which is why this runs off the UI thread.
			mediaPlayer.prepare();
			mediaPlayer.setVolume(1.0F, 1.0F);
			mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
			// The ticker posted here runs once and stops, since it does nothing while the player
			// is not playing.
			handler.postDelayed(progressTicker, 100);
			result = "SUCCESSFUL";
		} catch (IOException e) {
			AppUtils.logException(e);
			result = "UNSUCCESSFUL";
		} catch (IllegalStateException e) {
			AppUtils.logException(e);
			result = "UNSUCCESSFUL";
		}
		return result;
	}
}
