/*
 * Replaces LyricsSyncView's shared MediaPlayer with a new one prepared for a song, reporting
 * "SUCCESSFUL" or "UNSUCCESSFUL". onPreExecute shows a progress dialog; the background step
 * releases any old player, chooses a data source, prepares synchronously and installs a completion
 * listener; onPostExecute on the main thread either sets up the owner's controls and seek bar or
 * shows an error toast, then dismisses the dialog. Only the first Song argument is used.
 */
package zalroria.ikara.ui;

import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;

import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Song;

final class PlaySongTask extends AsyncTask<Song, Void, String> {
	final LyricsSyncView owner;
	private ProgressDialog progressDialog;
	private Song song;
	PlaySongTask(LyricsSyncView owner) {
		super();
		this.owner = owner;
	}
	
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(owner.context, "", "Loading. Please wait...", true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
	}	

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// prepareSong sets one of these two strings on every path that returns.
		if (result.equals("SUCCESSFUL")) {			
			try {
				owner.playButton.setImageResource(R.drawable.play36p);
				owner.syncButton.setEnabled(false);
				owner.nextWordButton.setEnabled(false);
				owner.nextLineButton.setEnabled(false);
				owner.previousLineButton.setEnabled(false);
				// The duration in milliseconds becomes the seek bar maximum, so progress values
				// are millisecond positions.
				LyricsSyncView.duration = AppUtils.formatTimeMillis(LyricsSyncView.mediaPlayer.getDuration());
				LyricsSyncView.seekBar.setMax(LyricsSyncView.mediaPlayer.getDuration());
				// Set only here, so LyricsSyncView.loadSong tries again after a failed load.
				owner.ready = true;
			} catch (IllegalStateException e) {
				AppUtils.logException(e);
			}
		} else if (result.equals("UNSUCCESSFUL")) {
			// The song field was assigned during the background step.
			AppUtils.showToast(owner.context, String.format(owner.context.getResources().
					getString(R.string.playingError), song.songName));
		}
		progressDialog.dismiss();
	}

	@Override
	protected String doInBackground(Song... params) {
		return prepareSong(params);
	}

	private String prepareSong(Song... arg) {
		String response = "";
		song = arg[0];
		try {
			// The previous player is stopped and released before the field is replaced; an
			// IllegalStateException is logged and creation continues.
			if (LyricsSyncView.mediaPlayer != null) {
				if (LyricsSyncView.mediaPlayer.isPlaying()) {
					LyricsSyncView.mediaPlayer.stop();
				}
				LyricsSyncView.mediaPlayer.release();
			}
		} catch (IllegalStateException e) {
			AppUtils.logException(e);
		}
		// Drops any pending progress update before a new player is created.
		if (LyricsSyncView.handler != null && LyricsSyncView.progressUpdater != null) {
			LyricsSyncView.handler.removeCallbacks(LyricsSyncView.progressUpdater);
		}
		try {			
			LyricsSyncView.mediaPlayer = new MediaPlayer();
			LyricsSyncView.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			FileInputStream mFileInputStream = null;

			// Source order: localSongUrl as a file; else a songUrl containing "zalroria.ikara"
			// opened as a local file; else songUrl passed as a path or URL. Each stream is closed
			// in finally as soon as setDataSource returns or throws.
			if (song.localSongUrl != null) {
				mFileInputStream = new FileInputStream(song.localSongUrl);
				try {
					LyricsSyncView.mediaPlayer.setDataSource(mFileInputStream.getFD());
				} finally {
					mFileInputStream.close();
				}
			} else if (song.songUrl != null && song.songUrl.contains("zalroria.ikara")) {
				mFileInputStream = new FileInputStream(song.songUrl);
				try {
					LyricsSyncView.mediaPlayer.setDataSource(mFileInputStream.getFD());
				} finally {
					mFileInputStream.close();
				}
			} else {
				LyricsSyncView.mediaPlayer.setDataSource(song.songUrl);
			}

			LyricsSyncView.mediaPlayer.setLooping(false);
			// Synchronous prepare, which blocks this background thread until the source is ready.
			LyricsSyncView.mediaPlayer.prepare();

			LyricsSyncView.mediaPlayer.setVolume(1f, 1f);			
			// At the end of the song, resets the owner to its paused state and stops the progress
			// updates.
			LyricsSyncView.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer mp) {
					owner.playButton.setImageResource(R.drawable.play36p);
					owner.syncButton.setEnabled(false);
					owner.nextWordButton.setEnabled(false);
					owner.nextLineButton.setEnabled(false);
					owner.previousLineButton.setEnabled(false);
					if (LyricsSyncView.handler != null && LyricsSyncView.progressUpdater != null) {
						LyricsSyncView.handler.removeCallbacks(LyricsSyncView.progressUpdater);
					}
				}

			});
			// The runnable reschedules only while playing, so before play is pressed this single
			// post refreshes nothing.
			LyricsSyncView.handler.postDelayed(LyricsSyncView.progressUpdater, 100);
			response = "SUCCESSFUL";
		} catch (IOException e) {
			e.printStackTrace();
			response = "UNSUCCESSFUL";
		} catch (IllegalStateException e) {
			e.printStackTrace();
			response = "UNSUCCESSFUL";
		}
		
		return response;
	}	
}
