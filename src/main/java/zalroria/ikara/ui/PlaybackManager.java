package zalroria.ikara.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Date;
import java.util.List;

import zalroria.ikara.AudioRecorder;
import zalroria.ikara.DualPlayer;
import zalroria.ikara.LineProgress;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Line;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;

/**
 * The player of the drawer's Player screen. Mode 0 plays a song (and records when singing), mode 2
 * a local recording over its song, mode 3 an online recording. SongPlayTask does the loading.
 */
public final class PlaybackManager {
	public final Context context;
	public final SharedPreferences prefs;
	public final Handler handler = new Handler();
	public DualPlayer player = new DualPlayer();
	public int mode;
	public Song song;
	public Recording recording;
	public Recording currentItem;
	public Recording currentRecording;
	public boolean singing;
	public boolean vocalEnabled = true;
	public boolean busy;
	/** False once the player menu has handed the song to the lyrics editor. */
	public boolean active;
	/** While false, a finished two-track playback (MultiMp3Player) reports no completion. */
	public boolean completionEnabled = true;
	public List<Line> lines;
	public LineProgress lineProgress;
	/** Refreshes the player screen while something plays. */
	public final Runnable progressRunnable = new Runnable() {
		public void run() {
			((MainActivity) context).startPlayerFragment();
			handler.postDelayed(this, 500);
		}
	};

	public PlaybackManager(MainActivity activity) {
		context = activity;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/** Shows the song on the player screen, ready to play. */
	public void setSong(Song song) {
		queueSong(song);
		((MainActivity) context).startPlayerFragment();
	}

	public void queueSong(Song song) {
		this.song = song;
		mode = 0;
	}

	/** Plays the song; singing also records the voice. */
	public void loadSong(Song song, boolean singing) {
		playSong(song, singing);
	}

	public void playSong(Song song, boolean singing) {
		stop();
		queueSong(song);
		this.singing = singing;
		new SongPlayTask(this).execute(song);
	}

	/** A recording whose vocal file is on this device plays over its song; any other plays online. */
	public void loadRecording(Recording recording) {
		stop();
		this.recording = recording;
		currentRecording = recording;
		song = recording.song;
		mode = recording.vocalUrl != null && new File(recording.vocalUrl).exists() ? 2 : 3;
		singing = false;
		new SongPlayTask(this).execute(song);
	}

	public void playRecording(Recording recording) {
		loadRecording(recording);
		currentItem = recording;
		recording.isPlaying = true;
	}

	public void finishPlayback() {
		busy = false;
		if (singing) {
			AudioRecorder.stop2();
			if (recording != null && recording.vocalUrl != null)
				saveTake();
		}
		singing = false;
		if (currentItem != null)
			currentItem.isPlaying = false;
	}

	public void stop() {
		handler.removeCallbacks(progressRunnable);
		if (player.isPlaying())
			player.pause();
		finishPlayback();
	}

	/** Keeps the take just sung as a local recording still to be converted (status 0), listed in My recordings. */
	private void saveTake() {
		recording.song = song;
		recording.status = 0;
		recording.delay = AudioRecorder.delayMs;
		recording.owner = MainActivity.currentUser;
		recording.recordingTime = new Date();
		if (song.selectedLyric != null)
			recording.selectedLyric = song.selectedLyric.key;
		recording._id = Utils.saveRecording(context, recording);
		RecordingFragment.recordings.add(0, recording);
	}

	public void release() {
		player.release();
	}
}
