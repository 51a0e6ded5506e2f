package zalroria.ikara.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import zalroria.ikara.IkaraApi;
import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;

/**
 * The drawer's Player screen: the song or recording that PlaybackManager holds, over a slideshow of
 * the downloaded backgrounds, with play/pause, sing and stop, the menu of what it holds
 * (RecordingMenuDialog), and the progress of a conversion or an upload.
 */
public class PlayerFragment extends Fragment {
	public static final int STATE_IDLE = 0, STATE_SINGING = 1, STATE_PLAYBACK = 2;
	public static final int TYPE_SONG = 0, TYPE_LOCAL_RECORDING = 1, TYPE_RECORDING = 2;

	public Bitmap backgroundBitmap;
	public ImageView slideShowImage;
	public final Handler animationHandler = new Handler();
	public Runnable backgroundRunnable;
	public SharedPreferences preferences;
	public File[] backgroundFiles;
	public boolean active;
	public boolean menuOpen;
	// static, so a pause outlives this screen when the drawer replaces it
	private static boolean paused;
	private TextView titleText, statusText;
	private ImageButton playPauseButton, singButton, stopButton, menuButton;
	private View recordingLayout;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.player_view, container, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		slideShowImage = (ImageView) v.findViewById(R.id.slideShowImage);
		titleText = (TextView) v.findViewById(R.id.songTitle);
		statusText = (TextView) v.findViewById(R.id.statusText);
		playPauseButton = (ImageButton) v.findViewById(R.id.playPauseButton);
		singButton = (ImageButton) v.findViewById(R.id.singButton);
		stopButton = (ImageButton) v.findViewById(R.id.stopButton);
		menuButton = (ImageButton) v.findViewById(R.id.menuButton);
		recordingLayout = v.findViewById(R.id.recordingLayout);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		backgroundRunnable = new AnimatedBackgroundRunnable(this, getActivity());
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaybackManager manager = MainActivity.playbackManager;
				if (manager.player.isPlaying()) {
					manager.player.pause();
					paused = true;
				}
				// a local recording is loaded paused over its song (DualPlayer.playTracks)
				else if ((paused || manager.mode == 2) && !manager.busy) {
					manager.player.resume();
					paused = false;
				}
				else if (manager.mode == 0 && manager.song != null && !manager.busy)
					manager.playSong(manager.song, false);
				else if (manager.recording != null && !manager.busy)
					manager.playRecording(manager.recording);
				refreshDisplay();
			}
		});
		singButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaybackManager manager = MainActivity.playbackManager;
				if (manager.song != null && !manager.busy)
					manager.playSong(manager.song, true);
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MainActivity.playbackManager.stop();
				paused = false;
				refreshDisplay();
			}
		});
		// The menu's items follow what the player holds: a recording played, the take just sung, or else the song.
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaybackManager manager = MainActivity.playbackManager;
				if (manager.song == null || menuOpen)
					return;
				int state = manager.mode != 0 ? STATE_PLAYBACK
						: manager.recording != null && manager.recording.song == manager.song ? STATE_SINGING : STATE_IDLE;
				menuOpen = true;
				new RecordingMenuDialog((MainActivity) getActivity(), state, manager.song, manager.recording).show();
			}
		});
		loadBackgroundFiles();
		refreshDisplay();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		active = true;
		animationHandler.post(backgroundRunnable);
	}

	@Override
	public void onPause() {
		super.onPause();
		active = false;
		animationHandler.removeCallbacks(backgroundRunnable);
	}

	public static void loadBackgroundImage(PlayerFragment fragment, Context context) {
		new BackgroundLoadTask(fragment, context).execute();
	}

	public final void loadBackgroundFiles() {
		backgroundFiles = new File(MainActivity.appDataPath + "background/").listFiles();
	}

	public final void onConfigChanged() {
		loadBackgroundImage(this, getActivity());
	}

	/** Shows the progress of a conversion or an upload; a negative value means none runs. */
	public final void updateStatus(long convertProgress, long uploadProgress, Recording recording) {
		if (statusText == null)
			return;
		String status = "";
		if (convertProgress >= 0)
			status = getString(R.string.convertingStatus, convertProgress);
		if (uploadProgress >= 0)
			status = getString(R.string.uploadingStatus, uploadProgress);
		statusText.setText(status);
	}

	public final void hideRecordingLayout() {
		if (recordingLayout != null)
			recordingLayout.setVisibility(View.GONE);
	}

	public final void onRecordingStop() {
		hideRecordingLayout();
		refreshDisplay();
	}

	/** Loads the current song again from the server, with its newest lyrics. */
	public final void updateToServer() {
		final PlaybackManager manager = MainActivity.playbackManager;
		if (manager.song == null)
			return;
		new Thread() {
			public void run() {
				try {
					manager.song = IkaraApi.refreshSong(manager.context, manager.song);
				} catch (Exception e) {
					zalroria.ikara.common.AppUtils.logException(e);
				}
				animationHandler.post(new Runnable() {
					public void run() {
						refreshDisplay();
					}
				});
			}
		}.start();
	}

	public final void updateProgress(int state) {
		if (progressBar != null)
			progressBar.setVisibility(state == STATE_IDLE ? View.GONE : View.VISIBLE);
	}

	public final void refreshDisplay() {
		if (titleText == null)
			return;
		PlaybackManager manager = MainActivity.playbackManager;
		if (manager.song != null)
			titleText.setText(manager.song.songName + (manager.song.singerName != null ? " - " + manager.song.singerName : ""));
		else
			titleText.setText(R.string.noSongSelected);
		progressBar.setVisibility(manager.busy ? View.VISIBLE : View.GONE);
		recordingLayout.setVisibility(manager.singing ? View.VISIBLE : View.GONE);
		playPauseButton.setImageResource(manager.player.isPlaying() ? R.drawable.pause36p : R.drawable.play36p);
	}
}
