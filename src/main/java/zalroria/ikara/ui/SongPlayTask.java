/*
 * Loads and starts playback of a song on a background thread for the shared PlaybackManager host.
 * onPreExecute marks the host busy, shows the player fragment and stops the recorder. loadSong
 * then resolves the song and its lyric, starts the player as host.mode selects, may start
 * recording, installs an end-of-playback listener and restarts progress updates. It reports
 * SUCCESSFUL, UNSUCCESSFUL or PROCESSING, and onPostExecute turns that into toasts, clears busy
 * and shows the player fragment again.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import zalroria.ikara.AudioRecorder;
import zalroria.ikara.DualPlayer;
import zalroria.ikara.IkaraApi;
import zalroria.ikara.LineProgress;
import zalroria.ikara.PlaybackListener;
import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Effects;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;

public final class SongPlayTask extends AsyncTask<Song, Void, String> {
	final PlaybackManager host;
	private Song song;
	/**
	 * Read once from the enable_scoring_function preference when the task is built. It decides
	 * whether line progress is tracked and, in mode 0, whether recording starts.
	 */
	private boolean scoringEnabled  = false;

	@Override
	protected final String doInBackground(Song... songs) {
		return loadSong(songs);
	}

	@Override
	protected final void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			if (result.equals("SUCCESSFUL"))
			{
				try {

					// If numberOfLyrics disagrees with the lyrics the song carries, a plain thread
					// fetches a fresh copy and replaces host.song without blocking the UI thread.
					if (this.host.mode == 0 && this.host.song.numberOfLyrics != this.host.song.lyrics.size())
					{
						Thread updateSong = new Thread() {
							@Override
							public final void run() {
								try {
									host.song = IkaraApi.refreshSong(host.context, host.song);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						};
						updateSong.start();
					}
					
					// In mode 0 with singing, loadSong set vocalUrl from AudioRecorder.start2, so
					// a null here means no recording file was obtained.
					if (this.host.mode == 0 && this.host.singing && this.host.recording.vocalUrl == null)
					{
						zalroria.ikara.common.AppUtils.showToastRes(this.host.context, R.string.errorRecording);
					}

				}
				catch (IllegalStateException ex)
				{
					zalroria.ikara.common.AppUtils.logException(ex);
				}
			}
			else
			{
				if (result.equals("UNSUCCESSFUL"))
				{
					AppUtils.showToast(this.host.context, String.format(this.host.context.getResources().getString(R.string.playingError),song.songName));
					if (this.host.recording != null)
						this.host.recording.isPlaying = false;
				}
				else if (result.equals("PROCESSING"))
				{
					AppUtils.showToast(this.host.context, String.format(this.host.context.getResources().getString(R.string.processing),song.songName));
					((MainActivity)this.host.context).refreshRecordingFragment();
					if (this.host.recording != null)
						this.host.recording.isPlaying = false;
				}
			}
			
			// busy is cleared for every result string, after the toasts above.
			this.host.busy = false;
			((MainActivity)this.host.context).startPlayerFragment();
		}	
		catch (Exception ex)
		{
			zalroria.ikara.common.AppUtils.logException(ex);
		}	
	}

	public SongPlayTask(PlaybackManager host) {
		this.host = host;
		scoringEnabled = host.prefs.getBoolean("enable_scoring_function", false);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		this.host.busy = true;
		((MainActivity)this.host.context).startPlayerFragment();
		AudioRecorder.stop2();
	}

	private String loadSong(Song... songs) 
	{
		song = songs[0];
		String response;
		// Removing the pending progress runnable first keeps two update loops from running once it
		// is posted again at the end.
		if (this.host.handler != null && this.host.progressRunnable != null) {
			this.host.handler.removeCallbacks(this.host.progressRunnable);
		}
		try {

			// Mode 3 plays the recording's online file. A recording with statusOfProcessing 1
			// returns PROCESSING before any player is touched.
			if (this.host.mode == 3)
			{
				Recording record = IkaraApi.getRecording(this.host.context,this.host.recording.recordingId);
				this.host.recording.onlineMp3Recording = record.vocalUrl;
				if (record.statusOfProcessing == 1)
				{
					return "PROCESSING";
				}
			}
			
			// A song without songUrl is fetched again through IkaraApi, except in mode 3, which
			// plays the recording instead.
			if (song.songUrl == null && this.host.mode != 3) {
				song = IkaraApi.refreshSong(this.host.context, song);
			}
			
			// Mode 2 reuses the lyric the recording was made with, matched by key; if none
			// matches, the fallback below applies.
			if (this.host.mode == 2 && song.lyrics != null && this.host.recording.selectedLyric != null) {
				for (Lyric lyric : song.lyrics) {									
					if (lyric.key != null && lyric.key.equals(this.host.recording.selectedLyric))
					{
						song.selectedLyric = lyric;
						break;
					}
				}
			}
			

			// Fallback order when no lyric is chosen yet: one owned by this device's UUID, then
			// the song's approved lyric, then the first. Example: [A approved, B owned] selects B;
			// [A approved, C] selects A; [C, D] selects C. A single lyric is taken directly, and
			// an empty list leaves selectedLyric null.
			if (song.selectedLyric == null && song.lyrics != null) {
				if (song.lyrics.size() > 1)
				{
					Lyric approvedLyric = null;
					for (Lyric lyric : song.lyrics) {
						
						if (song.approvedLyric != null && song.approvedLyric.equals(lyric.key))
						{
							approvedLyric = lyric;
						}
						
						if (lyric.ownerId.equals(AppUtils.getDeviceUuid(this.host.context))) {
							song.selectedLyric = lyric;
							break;
						}
					}
					
					if (song.selectedLyric == null && approvedLyric != null)
					{
						song.selectedLyric = approvedLyric;
					}
					
					if (song.selectedLyric == null)
					{
						song.selectedLyric = song.lyrics.get(0);
					}
					
				}
				else if (song.lyrics.size() == 1)
				{
					song.selectedLyric = song.lyrics.get(0);
				}
			}

			this.host.lines = IkaraApi.getSelectedLyricLines(this.host.context,song);
			
			// LineProgress is built only with scoring enabled and at least one line. Otherwise it
			// is nulled, so an earlier song's progress is not reused.
			if (this.host.lines != null && this.host.lines.size() > 0 && scoringEnabled == true) 
			{
				this.host.lineProgress = new LineProgress(this.host.lines);
			} 
			else 
			{
				this.host.lineProgress = null;
			}

			if (this.host.mode == 0)
			{
				if (song.localSongUrl != null) 
				{
					// For localSongUrl, we always use single player config.
					this.host.player.play(song.localSongUrl,null,this.host.context);
				} 
				else 
				{
					String internetCatalogMp3 = null;
					// A remote songUrl ending in .jpg gets a second, mp3 address built from
					// song._id, which is passed to the player alongside it.
					if (song.songUrl.endsWith(".jpg")) {
						internetCatalogMp3 = "http://media.example/data/karaokes/zg/" + song._id + ".mp3";
					}
					this.host.player.play(song.songUrl, internetCatalogMp3,this.host.context);
				}
			}

			if (this.host.mode == 2) 
			{
				// In audio 2 mode we always use dual player config.
				if (song.localSongUrl != null) {
					this.host.player.playTracks(song.localSongUrl,this.host.recording.vocalUrl,null,DualPlayer.MODE_SINGLE,this.host.recording.delay,this.host.context);
				} 
				else 
				{
					String internetCatalogMp3 = null;
					if (song.songUrl.endsWith(".jpg")) {
						internetCatalogMp3 = "http://media.example/data/karaokes/zg/" + song._id + ".mp3";
					}
					
					this.host.player.playTracks(song.songUrl, this.host.recording.vocalUrl, internetCatalogMp3,DualPlayer.MODE_SINGLE, this.host.recording.delay, this.host.context);
				}
			}
			
			if (this.host.mode == 3) 
			{
				this.host.player.play(this.host.recording.onlineMp3Recording, null,this.host.context);
			}

			if ((scoringEnabled || this.host.singing) && this.host.mode == 0) 
			{
				// Default effects when beginning to record a new song.
				this.host.recording = new Recording();
				this.host.recording.effects = new Effects();
				this.host.recording.effects.musicVolume = 100;
				this.host.recording.effects.vocalVolume = 100;
				this.host.recording.effects.echo = 50;
				this.host.recording.effects.treble = 30;
				int count = 0;
				// Waits at most 10 one-second polls, about 10 s, for the player to report playing
				// before the recorder starts; after that it starts anyway.
				while(!this.host.player.isPlaying() && count < 10)
				{
					count++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				this.host.recording.vocalUrl = AudioRecorder.start2(this.host.context,this.host.player,(MainActivity) this.host.context,this.host.vocalEnabled,this.host.singing);
			}

			if (this.host.mode == 0 && (scoringEnabled || this.host.singing))
			{
				AudioRecorder.startCaptureThread();
			}
			
			this.host.player.setListener(new PlaybackListener() {
				public final void onPlaybackEnded() {
					if (host.lineProgress!= null && host.mode == 0) {
						int score = Math.round((host.lineProgress.current * 100 / host.lineProgress.total));
						Context context = host.context;
						MainActivity.placeholder();
						// The tally is reset so a later playback on the same LineProgress starts
						// from zero.
						host.lineProgress.current = 0;
						host.lineProgress.total = 0;
					}
					((MainActivity)host.context).queueSong(host.song);
					((MainActivity)host.context).startPlayerFragment();
					if (host.handler != null && host.progressRunnable != null)
					{
						host.handler.removeCallbacks(host.progressRunnable);
					}
					host.finishPlayback();
					
					if (host.mode == 3 && host.recording != null)
					{
						host.recording.isPlaying = false;
						IkaraApi.increaseViewCounter(host.context,host.recording);
					}
					
					// Inside mode 0 the last condition reduces to lineProgress being null.
					// Auto-play of the next song therefore happens only when neither singing nor
					// line scoring is active.
					if (host.mode == 0 && !host.singing && host.prefs.getBoolean("enable_auto_play_next", false) 
							&& (host.lineProgress == null  || host.mode != 0)) {
						AutoPlayNextTask autoPlay = new AutoPlayNextTask(host);
						autoPlay.execute("");
					}
				}
			});

			// Restarts progress updates 100 ms after setup succeeds. Any exception before this
			// point skips it and yields UNSUCCESSFUL.
			this.host.handler.postDelayed(this.host.progressRunnable, 100);
			response = "SUCCESSFUL";
		} catch (IOException e) {
			zalroria.ikara.common.AppUtils.logException(e);
			response = "UNSUCCESSFUL";
		} catch (IllegalStateException e) {
			zalroria.ikara.common.AppUtils.logException(e);
			response = "UNSUCCESSFUL";
		} catch (IllegalArgumentException e) {
			zalroria.ikara.common.AppUtils.logException(e);
			response = "UNSUCCESSFUL";
		} catch (Exception e) {
			zalroria.ikara.common.AppUtils.logException(e);
			response = "UNSUCCESSFUL";
		}
		
		return response;

	}
}
