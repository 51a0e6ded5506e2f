/*
 * A SurfaceView that plays a muted video through a MediaPlayer and draws it on its own surface.
 * loadVideo replaces any earlier player, sets the source and prepares asynchronously. When
 * preparation finishes, onPrepared reports the video size to the listener, starts playback and
 * attaches the display. The surface callbacks attach and detach the display as the surface comes
 * and goes. stop() marks the player so that the next play() prepares it again instead of starting
 * it, and the player is released when the view leaves its window.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class VideoDuetPlayer extends SurfaceView implements SurfaceHolder.Callback {
	private MediaPlayer player;
	/**
	 * True from stop() until play() or loadVideo; it tells play() that the player must be prepared
	 * again before it can start.
	 */
	private boolean stopped;
	
	public interface OnlineListener {
		void onVideoSize(int width, int height);
	}

	private OnlineListener listener;
	public final void setOnlineListener(OnlineListener list) {
		listener = list;
	}
	/**
	 * Set to "ONPLAY" by onPrepared and play(), and to "ONSTOP" by stop().
	 */
	String playState = "ONSTOP";
	
	public VideoDuetPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registering this view on its own holder lets the surface callbacks below attach and
		// detach the display.
		getHolder().addCallback(VideoDuetPlayer.this);
	}
	
	public final void loadVideo(String path) {
		try {
			// A new path always gets a fresh player, so the earlier one is released first.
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
					// Returning false leaves the error unhandled, so MediaPlayer goes on to call
					// its completion listener, and none is set here.
					return false;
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
					playState = "ONPLAY";
				    
				    int w = mp.getVideoWidth();
				    int h = mp.getVideoHeight();
				    Log.e("WHHHHH", "w"+w+ " h"+h);
				    // A zero width or height falls back to 360x480, so the listener never receives
				    // a zero size.
				    if(w == 0 || h == 0) {
				    	  w = 360;
				    	  h = 480;
				    }
					if (listener != null)
						listener.onVideoSize(w, h);
					player.start();
					// This attaches the display even when the surface was created before this
					// player existed; surfaceCreated uses this view's holder and swallows any
					// exception.
					surfaceCreated(getHolder());
				}
			});

			// The call returns at once; playback begins only in onPrepared.
			player.prepareAsync();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (player != null)
				player.setDisplay(getHolder());
		} catch (Exception ignored) {
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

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
	
	public final void stop() {
		playState = "ONSTOP";
		if (player != null) {
			player.stop();
			stopped = true;
			// The display is detached here; surfaceCreated or the next onPrepared attaches it
			// again.
			player.setDisplay(null);
		}
	}

	public final void seekTo(int seekPosition) {
		if (player != null)
			player.seekTo(seekPosition);
	}

	public final boolean isPlaying() {
		return player != null ? player.isPlaying() : false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (player != null) {
			// After release, every control method is a no-op until loadVideo runs again.
			player.release();
			player = null;
		}
	}
}
