/*
 * Plays one audio file, or two files side by side with the second kept offsetMs milliseconds ahead
 * of the first. prepare releases the old players, builds and prepares new ones, and starts them.
 * It then tells the start listener on MainActivity's UI thread. In dual mode the Handler runs
 * syncRunnable every 3 s to compare both positions and re-seek the second player when they drift
 * apart. Seeks go to the primary player only, and its seek-complete listener moves the secondary
 * to seekPosition+offsetMs. The primary player also supplies the duration, position, playing state
 * and completion.
 */
package zalroria.ikara.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

import zalroria.ikara.ui.MainActivity;

public class MultiMp3Player {
	public static int PLAY_MODE_SINGLE=0;
	public static int PLAY_MODE_DUAL=1;
	/**
	 * Both players are replaced with fresh instances on every prepare, so outside references to
	 * them go stale.
	 */
	private MediaPlayer primaryPlayer=new MediaPlayer();
	private MediaPlayer secondaryPlayer=new MediaPlayer();
	/**
	 * Target lead of the secondary track: the secondary should sit at primary position + offsetMs,
	 * and a negative value makes it trail.
	 */
	private int offsetMs;
	/**
	 * Set only after the primary player prepares; getDuration and syncRunnable treat the player as
	 * unusable until then, and release clears it.
	 */
	private boolean prepared=false;


	private OnStartListener startListener;

     /**
      * Registers a callback invoked when playback starts.
      */
     public final void setOnStartListener(OnStartListener listener){
             startListener=listener;
     }

     /**
      * Callback invoked when playback starts.
      */
     public interface OnStartListener{

             void onStart();
     }

	/**
	 * Last target passed to seekTo, read later by the primary's seek-complete listener to place
	 * the secondary player.
	 */
	private int seekPosition;
	/**
	 * filePath1 must be non-null, and offset must be non-null whenever filePath2 is given because
	 * it is unboxed into offsetMs.
	 */
	private void prepare(String filePath1, String filePath2, String originalFilePath, Integer playType, Integer offset, final Context context) throws IOException {
		if (filePath1==null)
			throw new IOException();

		prepared=false;
		Log.d("URL1",filePath1);
		if (filePath2!=null) {
			Log.d("URL2",filePath2);
			Log.d("TYPE",String.valueOf(playType));
		}
		if (filePath2==null) {
			singleSource=true;
		} else {
			singleSource=false;
			offsetMs=offset;
		}


		// isPlaying/stop/release throw IllegalStateException on a player that was already
		// released, so those errors are swallowed.
		try {
			if (primaryPlayer.isPlaying())
				primaryPlayer.stop();
			primaryPlayer.release();
		} catch (IllegalStateException e) {

		}
		try {
			if (secondaryPlayer.isPlaying())
				secondaryPlayer.stop();
			secondaryPlayer.release();
		} catch (IllegalStateException e) {

		}
		primaryPlayer=new MediaPlayer();
		primaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Paths containing "zalroria.ikara" are opened as files and handed over as a descriptor;
		// anything else goes to setDataSource as a string. The stream is closed right after, which
		// MediaPlayer allows once setDataSource returns.
		if (filePath1.contains("zalroria.ikara")) {
			FileInputStream fis=new FileInputStream(filePath1);
			try {
				primaryPlayer.setDataSource(fis.getFD());
			} finally {
				fis.close();
			}
		} else {
			primaryPlayer.setDataSource(filePath1);
		}
   	   primaryPlayer.setLooping(false);
   	   // If the synchronous prepare fails, the player is reset and retried with originalFilePath;
   	   // with no fallback path an IOException is thrown, and a second failure propagates.
   	   try {
   		   primaryPlayer.prepare();
   		   prepared=true;
   	   } catch (Exception e) {
   		   AppUtils.logDebug(filePath1);
   		   e.printStackTrace();
   		   if (originalFilePath==null)
   			   throw new IOException();
   		   primaryPlayer.reset();
   		   primaryPlayer.setDataSource(originalFilePath);
   		   primaryPlayer.setLooping(false);
   		   primaryPlayer.prepare();
   		   prepared=true;
   	   }
   	   primaryPlayer.setVolume(1.0f,1.0f);
  	   // A primary seek is finished before the secondary follows, and targets beyond the
  	   // secondary's duration are skipped.
  	   primaryPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

  		   @Override
  		   public void onSeekComplete(MediaPlayer mp) {
  			    		if (!singleSource && seekPosition+offsetMs<secondaryPlayer.getDuration())
  			    			secondaryPlayer.seekTo(seekPosition+offsetMs);
  		   }
  	   });
  	   primaryPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
  		   @Override
  		   public void onCompletion(MediaPlayer mp) {
  			try {
  				if (secondaryPlayer.isPlaying())
  					secondaryPlayer.stop();
  			} catch (IllegalStateException e) {

  			}
  			// When completionEnabled is false the secondary is still stopped, but the sync chain
  			// keeps running and no listener is told.
  			if (MainActivity.playbackManager.completionEnabled) {
  				handler.removeCallbacks(syncRunnable);
  				if (completionListener!=null) {
  					completionListener.onCompletion2();
  				}
  			}
  		   }
  	   });

  	   if (!singleSource) {
  		   secondaryPlayer=new MediaPlayer();
  		   secondaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	  		   if (filePath2.contains("zalroria.ikara")) {
				FileInputStream fis=new FileInputStream(filePath2);
				try {
					secondaryPlayer.setDataSource(fis.getFD());
				} catch (Exception e) {
					try {
						secondaryPlayer.setDataSource("file://"+filePath2);
					} catch (Exception e2) {
						Utils.logException(e2);
						secondaryPlayer.setDataSource(context,Uri.parse("file://"+filePath2));
					}
				} finally {
					fis.close();
				}
	  		   } else {
	  			   secondaryPlayer.setDataSource(filePath2);
	  		   }
  		   secondaryPlayer.setLooping(false);
  		   secondaryPlayer.prepare();
  		   secondaryPlayer.setVolume(1.0f,1.0f);
  	   }
  	   // The start callback is posted to the UI thread, so listeners may run after the secondary
  	   // has started.
  	   primaryPlayer.start();
		MainActivity.instance.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if (startListener!=null)
					startListener.onStart();
			}
			
		});
  	   if (!singleSource) {
 		   secondaryPlayer.start();
 		   // Removing pending callbacks first keeps a single sync chain; the first check comes 3 s
 		   // after start.
 		   handler.removeCallbacks(syncRunnable);
 		   handler.postDelayed(syncRunnable, 3000);
  	   }
	}

	/**
	 * Passing no second path makes the player single-source.
	 */
	public final void playSingle(String localFilePath1, String originalFilePath, final Context context) throws IOException {
		prepare(localFilePath1, null, originalFilePath, null, null, context);
		if (!singleSource) {
			int count=0;
			while ((!primaryPlayer.isPlaying() || !secondaryPlayer.isPlaying()) && true) {
				try {
					Thread.sleep(100);
					count++;
				} catch (InterruptedException e) {

				}
				if (count==100)
					break;
			}
				try {
					Thread.sleep(1000);//Delay for sync
				} catch (InterruptedException e) {

				}
			seekTo(0);
		}
	}

	/**
	 * Blocks the calling thread for up to 100 polls of 100 ms (about 10 s) until both players
	 * report playing.
	 */
	public final void playDual(String localFilePath1, String localFilePath2, String originalFilePath, Integer playType, Integer offset, final Context context) throws IOException {
		prepare(localFilePath1, localFilePath2, originalFilePath, playType, offset, context);
		if (!singleSource) {
			int count=0;
			while ((!primaryPlayer.isPlaying() || !secondaryPlayer.isPlaying()) && true) {
				try {
					Thread.sleep(100);
					count++;
				} catch (InterruptedException e) {

				}
				if (count==100)
					break;
			}
		}
	}

	private boolean singleSource;
	/**
	 * Clamps so the secondary target is never negative; e.g. offsetMs=-500 and milliseconds=200
	 * gives -300, so milliseconds becomes 500 and the secondary seeks to 0.
	 */
	public final void seekTo(int milliseconds) {
		if (!singleSource && offsetMs+milliseconds<0)
			milliseconds=-offsetMs;
		seekPosition=milliseconds;
		primaryPlayer.seekTo(milliseconds);
	}
	/**
	 * Returns 0 before a successful prepare, after release, or if the player throws
	 * IllegalStateException.
	 */
	public final int getDuration() {
		int result=0;
		try {

			if (prepared)
				result=primaryPlayer.getDuration();
		} catch (IllegalStateException e) {

		}
		return result;
	}
	public final void pause() {
		try {
			primaryPlayer.pause();
			if (!singleSource)
				secondaryPlayer.pause();
			handler.removeCallbacks(syncRunnable);
		} catch (IllegalStateException e) {

		}
	}
	/**
	 * The seek to the primary's own position realigns the secondary through the seek-complete
	 * listener before syncing resumes.
	 */
	public final void resume() {
		primaryPlayer.start();
		if (!singleSource) {
			secondaryPlayer.start();
			  seekTo(primaryPlayer.getCurrentPosition());
			handler.postDelayed(syncRunnable, 3000);
		}
	}
	/**
	 * While playing, the new offset takes effect at once by re-seeking at the current position.
	 */
	public final void setOffsetMs(int offsetMs) {
		this.offsetMs=offsetMs;
		try {
			if (primaryPlayer.isPlaying()) {
				seekTo(primaryPlayer.getCurrentPosition());
			}
		} catch (IllegalStateException e) {

		}
	}

	public final boolean isPlaying() {
		boolean result=false;
		try {
			if (primaryPlayer!=null)
				result= primaryPlayer.isPlaying();
		} catch (IllegalStateException e) {

		}
        return result;
	}

	public final int getCurrentPosition() {
		if (primaryPlayer!=null)
			return primaryPlayer.getCurrentPosition();
		return 0;
	}

	/**
	 * new Handler() binds to the Looper of the thread that constructs the player, and syncRunnable
	 * runs there.
	 */
	final Handler handler=new Handler();
	/**
	 * Residual lag measured after a correction seek, subtracted from the follow-up seek target.
	 */
	public long syncDelay=0;
	/**
	 * drift = pos2-(offsetMs+pos1). It is corrected only above 100 ms and only when both players
	 * are more than 1 s from their start and end. After the first seek the listener measures
	 * again; e.g. pos12=10000, offsetMs=200, pos22=10350 gives syncDelay=150 and a second seek to
	 * primary+200-150. The listener is cleared so each round seeks at most twice.
	 */
	Runnable syncRunnable=new Runnable(){
		@Override
		public void run() {
			try {
				if (!singleSource && prepared) {
					final int pos1=primaryPlayer.getCurrentPosition();
					final int pos2=secondaryPlayer.getCurrentPosition();
					AppUtils.logDebug(String.valueOf((pos2-(offsetMs+pos1))));
					if (Math.abs(pos2-(offsetMs+pos1))>100) {
						if (pos1>1000 && primaryPlayer.getDuration()-pos1>1000 && pos2>1000 && secondaryPlayer.getDuration()-pos2>1000) {
							secondaryPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
								@Override
								public void onSeekComplete(MediaPlayer player){
									try {
										final int pos12=primaryPlayer.getCurrentPosition();
										final int pos22=secondaryPlayer.getCurrentPosition();
										if (Math.abs(pos22-(pos12+offsetMs))>100) {
											if (pos12>1000 && primaryPlayer.getDuration()-pos12>1000 && pos22>1000 && secondaryPlayer.getDuration()-pos22>1000) {
												AppUtils.logDebug("Resynch audio");
												/* Seek more precisely */
												syncDelay=pos22-(pos12+offsetMs);
												AppUtils.logDebug("Seekdelay: "+syncDelay);
												secondaryPlayer.setOnSeekCompleteListener(null);
												secondaryPlayer.seekTo((int)(primaryPlayer.getCurrentPosition()+offsetMs-syncDelay));
											} else {
												secondaryPlayer.setOnSeekCompleteListener(null);
											}
										} else {
											secondaryPlayer.setOnSeekCompleteListener(null);
										}
									} catch (IllegalStateException e) {
										Utils.logException(e);
									}
								}
							});
							secondaryPlayer.seekTo(primaryPlayer.getCurrentPosition()+offsetMs);
						}
					}
					// The chain reschedules itself only while dual and prepared; an exception
					// thrown earlier skips this line and ends the chain.
					handler.postDelayed(this, 3000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    private OnCompletionListener completionListener;
    public final void setOnCompletionListener(OnCompletionListener listener){
            completionListener=listener;
    }

    public interface OnCompletionListener{

            void onCompletion2();
    }

	/**
	 * After release, getDuration returns 0; playing again needs a new prepare, which creates new
	 * players.
	 */
	public final void release() {
		primaryPlayer.release();
		prepared=false;
		secondaryPlayer.release();
	}
}
