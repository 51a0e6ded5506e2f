/*
 * Plays a muted video through a MediaPlayer onto a SurfaceView that it creates itself and exposes
 * for the caller to place in a layout. loadVideo replaces any earlier player and prepares
 * asynchronously. onPrepared starts playback, attaches the display only if the surface is already
 * valid, and then reports the video size. The constructor does not register this object as the
 * holder callback, so surfaceCreated and surfaceDestroyed run only if the caller adds it to
 * surfaceView's holder, or when onPrepared calls surfaceCreated directly. The player is freed only
 * by an explicit release().
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class VideoDuetPlayerEdit implements SurfaceHolder.Callback {
	private MediaPlayer player;
	/**
	 * True from stop() until play() or loadVideo; it makes play() prepare the player again rather
	 * than start it.
	 */
	private boolean stopped;

	public interface OnlineListener {
		void onVideoSize(int width, int height);
	}

	private OnlineListener listener;

	public final void setOnlineListener(OnlineListener list) {
		listener = list;
	}

	Context context;
	/**
	 * Set to "ONPLAY" once playback starts and to "ONSTOP" by stop().
	 */
	String playState = "ONSTOP";

	public VideoDuetPlayerEdit(Context context) {
		this.context = context;
		if (surfaceView == null) {
			// The surfaceView field is assigned only here, so each instance builds exactly one
			// SurfaceView from the given context.
			surfaceView = new SurfaceView(context);
		}
	}

	public SurfaceView surfaceView;

	public final void loadVideo(String path) {
		try {
			if (player != null) {
				player.release();
				player = null;
			}
			player = new MediaPlayer();
			stopped = false;
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Zero volume on both channels makes the video play silently.
			player.setVolume(0f, 0f);

			player.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks every error as handled, so no completion callback
					// follows an error.
					return true;
				}
			});

			try {
				player.setDataSource(path);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				// Any source failure returns early, leaving the new player unprepared.
				return;
			} catch (SecurityException e) {
				e.printStackTrace();
				return;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			player.setOnPreparedListener(new OnPreparedListener() {


				@Override
				public void onPrepared(MediaPlayer mp) {
					int w = mp.getVideoWidth();
					int h = mp.getVideoHeight();
					// Playback starts before the surface check, so frames may play with no display
					// until a surface is attached.
					player.start();
					playState = "ONPLAY";
				    Log.e("WHHHHH", "w"+w+ " h"+h);
					// Attaches the display through the owned view's holder when its surface is
					// valid, whether or not a surface callback has fired yet.
					if (surfaceView.getHolder().getSurface().isValid())
						surfaceCreated(surfaceView.getHolder());
					// A zero width or height is replaced by 360x480 before the listener is told.
					if(w == 0 || h == 0) {
				    	  w = 360;
				    	  h = 480;
				    }
					if (listener != null)
						listener.onVideoSize(w, h);
				}
			});

			// The call returns at once; start happens in onPrepared.
			player.prepareAsync();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The display is attached to whichever holder is passed in, not necessarily surfaceView's.
		if (player != null)
			player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null)
			player.setDisplay(null);
	}

	public final void pause() {
		if (player != null)
			player.pause();
	}

	public final void play() {
		playState = "ONPLAY";
		if (player != null) {
			if (stopped) {
				// A stopped player has to be prepared again; onPrepared starts it.
				stopped = false;
				player.prepareAsync();
			} else {
				player.start();
			}
		}
	}

	public final void seekTo(int seekPosition) {
		if (player != null)
			player.seekTo(seekPosition);
	}

	public final void stop() {
		playState = "ONSTOP";
		if (player != null) {
			player.stop();
			// Unlike play(), stop does not detach the display; the next play() re-prepares the
			// player and onPrepared starts it.
			stopped = true;
		}
	}
	
	public final int getCurrentPosition(){
		if(player != null){
			return player.getCurrentPosition();
		}
		// Without a player the position reads as 0.
		return 0;
	}
	
	/**
	 * The owner must call this, because nothing else here frees the player; afterwards the
	 * controls are no-ops until loadVideo.
	 */
	public final void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	public final boolean isPlaying(){
		if(player != null){
			return player.isPlaying();
		}
		return false;
	}
}
