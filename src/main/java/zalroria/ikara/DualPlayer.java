/*
 * Plays a backing track alone, or together with a second track kept offsetMs milliseconds ahead of
 * it. prepare replaces both MediaPlayers and starts them. Seeks go to the main player, whose
 * seek-complete listener moves the second track to the same point plus the offset. While both
 * tracks play, resyncTask runs every three seconds on the handler to correct drift, and pause and
 * the end of playback cancel it. When the main track finishes, the second track is stopped and the
 * PlaybackListener is told.
 */
package zalroria.ikara;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

import zalroria.ikara.common.AppUtils;

public final class DualPlayer {

    /**
     * True when prepare got no second URL. pause, resume, seekTo, the seek listener and resyncTask
     * then skip vocalPlayer.
     */
    boolean singleTrack;
    public static int MODE_DUAL = 1, MODE_SINGLE = 0;
    MediaPlayer mainPlayer, vocalPlayer;
    /**
     * offsetMs is how far the second track runs ahead of the main one. seekPosition is the last
     * main position requested by seekTo, which the seek-complete listener reads later.
     */
    int offsetMs, seekPosition;
    PlaybackListener listener;
    /**
     * Built with the no-argument constructor, so it posts resyncTask to the looper of the thread
     * that created the DualPlayer.
     */
    final Handler handler = new Handler();

    /**
     * Residual drift found by the last correction, subtracted from the follow-up vocal seek
     * target.
     */
    public long syncDelay = 0;

    public DualPlayer() {
        mainPlayer = new MediaPlayer();
        vocalPlayer = new MediaPlayer();
    }

    /**
     * Releases both existing players and builds new ones, so it can be called repeatedly. Paths
     * containing the package name are opened as local files through a file descriptor; other
     * values go straight to setDataSource. If the main source fails to prepare, fallbackUrl is
     * tried once, and without one an IOException is thrown. Both players are started at the end.
     */
    private void prepare(String url1, String url2, String fallbackUrl, Integer type, Integer offsetMs, Context context) throws IOException {
        if (url1 == null) throw new IOException();
        Log.d("URL1", url1);
        if (url2 != null) {
            Log.d("URL2", url2);
            Log.d("TYPE", String.valueOf(type));
        }

        singleTrack = (url2 == null);
        // Unboxing the Integer means a two-track call needs a non-null offset. Single-track calls
        // keep the previous offset.
        if (!singleTrack) this.offsetMs = offsetMs;
        try {
            if (mainPlayer.isPlaying()) mainPlayer.stop();
            mainPlayer.release();
        } catch (IllegalStateException e) {
        }
        try {
            if (vocalPlayer.isPlaying()) vocalPlayer.stop();
            vocalPlayer.release();
        } catch (IllegalStateException e) {
        }
        mainPlayer = new MediaPlayer();
        mainPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Local files are passed as a descriptor, and the stream is closed once setDataSource
        // returns.
        if (url1.contains("zalroria.ikara")) {
            FileInputStream fs = new FileInputStream(url1);
            try {
                mainPlayer.setDataSource(fs.getFD());
            } finally {
                fs.close();
            }
        } else
            mainPlayer.setDataSource(url1);

        mainPlayer.setLooping(false);
        try {
            mainPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            if (fallbackUrl == null)
                throw new IOException();
            mainPlayer.reset();
            mainPlayer.setDataSource(fallbackUrl);
            mainPlayer.setLooping(false);
            mainPlayer.prepare();
        }

        mainPlayer.setVolume(1, 1);
        mainPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mp) {
                // Moves the second track to the same point plus the offset, but only when that
                // target lies inside its duration. Example: a seek to 5000 with offset 300 sends
                // the second track to 5300.
                if (!singleTrack && seekPosition + offsetMs < vocalPlayer.getDuration())
                    vocalPlayer.seekTo(seekPosition + offsetMs);
            }
        });


        // Only the main track's end finishes playback; the second track is stopped if it is still
        // running.
        mainPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    if (vocalPlayer.isPlaying())
                        vocalPlayer.stop();
                } catch (IllegalStateException e) {
                }
                onPlaybackEnded();
            }
        });


        if (!singleTrack) {
            vocalPlayer = new MediaPlayer();
            vocalPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (url2.contains("zalroria.ikara")) {
                FileInputStream fs = new FileInputStream(url2);
                try {
                    vocalPlayer.setDataSource(fs.getFD());
                } catch (Exception e) {
                    try {
                        vocalPlayer.setDataSource("file://" + url2);
                    } catch (Exception e1) {
                        AppUtils.logException(e1);
                        vocalPlayer.setDataSource(context, Uri.parse("file://" + url2));
                    }
                } finally {
                    fs.close();
                }
            } else
                vocalPlayer.setDataSource(url2);
            vocalPlayer.setLooping(false);
            vocalPlayer.prepare();
            vocalPlayer.setVolume(1, 1);
        }

        mainPlayer.start();
        if (!singleTrack) {
            vocalPlayer.start();
            // The first drift check comes 3000 ms after start, and resyncTask then reposts itself.
            handler.postDelayed(resyncTask, 3000);
        }
    }

    /**
     * Plays a single track, since no second URL is passed; prepare has already started it.
     */
    public void play(String url1, String fallbackUrl, Context context) throws IOException {
        prepare(url1, null, fallbackUrl, null, null, context);
        int count = 0;
        if (!singleTrack) {
            while (!(mainPlayer.isPlaying() && vocalPlayer.isPlaying()) && count < 100) {
                try {
                    Thread.sleep(100);
                    count++;
                } catch (InterruptedException e) {
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            seekTo(0);
        }
    }

    /**
     * Loads and starts both tracks, waits up to 100 polls of 100 ms (10 s) for both to report
     * playing, then pauses. The caller must call resume to hear anything, and a single track is
     * paused the same way.
     */
    public void playTracks(String url1, String url2, String fallbackUrl, Integer type, Integer offsetMs, Context context) throws IOException {
        prepare(url1, url2, fallbackUrl, type, offsetMs, context);
        int count = 0;
        if (!singleTrack) {
            while (!(mainPlayer.isPlaying() && vocalPlayer.isPlaying()) && count < 100) {
                try {
                    Thread.sleep(100);
                    count++;
                } catch (InterruptedException e) {
                }
            }
        }
        pause();
    }

    /**
     * Keeps the second track's target at or above zero. With offset -400, a seek to 100 becomes
     * 400, which puts the second track at 0. The second track itself is moved by the main player's
     * seek-complete listener.
     */
    public void seekTo(int milliseconds) {
        if (!singleTrack && milliseconds + offsetMs < 0) milliseconds = -offsetMs;
        seekPosition = milliseconds;
        mainPlayer.seekTo(milliseconds);
    }


    /**
     * Returns 0 instead of throwing when the main player is in a state that has no duration.
     */
    public int getDuration() {
        int d = 0;
        try {
            d = mainPlayer.getDuration();
        } catch (IllegalStateException e) {
        }
        return d;
    }

    /**
     * Also cancels the pending drift check so it does not seek a paused player.
     */
    public void pause() {
        try {
            mainPlayer.pause();
            if (!singleTrack)
                vocalPlayer.pause();
            handler.removeCallbacks(resyncTask);
        } catch (IllegalStateException e) {
        }

    }

    /**
     * Reseeking to the current main position makes the seek-complete listener realign the second
     * track before the drift checks resume.
     */
    public void resume() {
        mainPlayer.start();
        if (!singleTrack) {
            vocalPlayer.start();
            seekTo(mainPlayer.getCurrentPosition());
            handler.postDelayed(resyncTask, 3000);
        }
    }

    /**
     * While playing, a new offset takes effect at once by reseeking to the current position. When
     * paused, it applies at the next seek or resume.
     */
    public void setOffset(int offsetMs) {
        this.offsetMs = offsetMs;
        try {
            if (mainPlayer.isPlaying())
                seekTo(mainPlayer.getCurrentPosition());
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Maps 0..100 to a gain of 1 - ln(100 - volume) / ln(100). 0 gives 0, 90 gives 0.5, and 99
     * gives 1. 100 is treated as 99 because ln(0) is negative infinity.
     */
    public void setMainVolume(int volume) {
        try {
            final float inv = volume == 100 ? 99 : volume;
            final float log1 = (float) (Math.log(100 - inv) / Math.log(100));
            final float log2 = 1 - log1;
            mainPlayer.setVolume(log2, log2);
        } catch (IllegalStateException e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Uses the same logarithmic curve as setMainVolume, applied to the second track.
     */
    public void setVocalVolume(int volume) {
        try {
            final float inv = volume == 100 ? 99 : volume;
            final float log1 = (float) (Math.log(100 - inv) / Math.log(100));
            final float log2 = 1 - log1;
            vocalPlayer.setVolume(log2, log2);
        } catch (IllegalStateException e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Reports only the main player; a null player or an illegal state reads as not playing.
     */
    public boolean isPlaying() {
        try {
            if (mainPlayer != null)
                return mainPlayer.isPlaying();
        } catch (IllegalStateException e) {
            //ignore
        }
        return false;
    }

    public int getPosition() {
        return mainPlayer != null ? mainPlayer.getCurrentPosition() : 0;
    }

    /**
     * Measures drift as vocal position minus (main position + offset). It corrects only when the
     * drift exceeds 100 ms and both players are more than 1000 ms from their start and end. It
     * seeks the second track to main + offset, and when that seek completes it measures again. If
     * the track is still off, it stores the remaining error as syncDelay and seeks once more with
     * that error subtracted. Example: main 10000, offset 200 and vocal landing at 10350 give
     * syncDelay 150 and a target of main + 200 - 150.
     */
    Runnable resyncTask = new Runnable() {
        @Override
        public void run() {
            if (!singleTrack)
                try {
                    int mainPosition = mainPlayer.getCurrentPosition();
                    int vocalPosition = vocalPlayer.getCurrentPosition();
                    AppUtils.logDebug(String.valueOf(vocalPosition - (offsetMs + mainPosition)));
                    if ((Math.abs(vocalPosition - (offsetMs + mainPosition)) > 100) && mainPosition > 1000 && (mainPlayer.getDuration() - mainPosition) > 1000 && vocalPosition > 1000 && (vocalPlayer.getDuration() - vocalPosition) > 1000) {
                        vocalPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mediaPlayer) {
                                try {
                                    int mainPosition = mainPlayer.getCurrentPosition();
                                    int vocalPosition = vocalPlayer.getCurrentPosition();
                                    if ((Math.abs(vocalPosition - (offsetMs + mainPosition)) > 100) && mainPosition > 1000 && (mainPlayer.getDuration() - mainPosition) > 1000 && vocalPosition > 1000 && (vocalPlayer.getDuration() - vocalPosition) > 1000) {
                                        AppUtils.logDebug("Resynch audio");
                                        syncDelay = vocalPosition - (mainPosition + offsetMs);
                                        AppUtils.logDebug("Seekdelay: " + syncDelay);
                                        // Clearing the listener before the second seek keeps that
                                        // seek's completion from starting another correction.
                                        vocalPlayer.setOnSeekCompleteListener(null);
                                        vocalPlayer.seekTo((int) (mainPlayer.getCurrentPosition() + offsetMs - syncDelay));
                                    } else
                                        vocalPlayer.setOnSeekCompleteListener(null);
                                } catch (IllegalStateException e) {
                                    AppUtils.logException(e);
                                }
                            }
                        });
                        vocalPlayer.seekTo(mainPlayer.getCurrentPosition() + offsetMs);
                    }
                    // Rescheduling sits inside the try, so an exception stops the periodic checks
                    // until resume or prepare posts the task again.
                    handler.postDelayed(this, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    };


    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels drift checks and notifies the listener if one is set; the main player's completion
     * callback calls it.
     */
    protected void onPlaybackEnded() {
        handler.removeCallbacks(resyncTask);
        if (this.listener != null)
            this.listener.onPlaybackEnded();
    }

    /**
     * Releases both players. Playback needs a new play or playTracks call, which builds fresh
     * players through prepare.
     */
    public void release() {
        this.mainPlayer.release();
        this.vocalPlayer.release();
    }
}
