/*
 * Wraps two MediaPlayer instances, one for audio and one for video drawn on a SurfaceView, and
 * reports both to a single OnlineListener. loadAudio and loadVideo replace the old player and call
 * prepareAsync, and playback starts by itself in the prepared callback. Progress runnables then
 * report about every 100 ms on one shared Handler. playAudio, playVideo and the pause methods also
 * send play or pause actions to MusicService when MainActivity.instance.musicService is non-null.
 * Both players share the playing flag, the status string and looping. stopAudio and stopVideo drop
 * their player, so a new load is needed before play or seek work again.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;

import zalroria.ikara.common.Utils;

@SuppressWarnings("WeakerAccess")
public class AudioVideoPlayer implements SurfaceHolder.Callback {
    public Context context;
    /**
     * Source video size in pixels, used by surfaceChanged to keep the aspect ratio; nothing in
     * this class assigns them, and while either is 0 no resizing happens.
     */
    public int videoWidth = 0, videoHeight = 0;
    public int interval = 1000;
    /**
     * When true, a completion callback reports onStopped, starts the same player again from the
     * beginning and then reports onStarted.
     */
    boolean looping;
    @SuppressWarnings("FieldCanBeLocal")
    public SurfaceView videoView;
    public boolean enabled;
    /**
     * Shared by the audio and video players: it is set when playback starts and cleared on
     * completion, and both completion handlers act only while it is true.
     */
    boolean playing = false;
    private OnlineListener listener;
    private MediaPlayer videoPlayer = new MediaPlayer();
    private MediaPlayer audioPlayer = new MediaPlayer();
    //Handle AUDIO
    final Handler handler = new Handler();
    /**
     * Holds "ONPLAY" or "ONSTOP", written by the playback callbacks, the surface callbacks and
     * setStatus.
     */
    String status = "ONPLAY";
    /**
     * URL from the latest loadVideo call, kept even when loading it then fails.
     */
    String videoUrl = "";
    /**
     * While audio plays, reports duration then position in milliseconds to the listener; an
     * IllegalStateException from an unprepared or released player is swallowed.
     */
    Runnable audioProgressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (listener != null && audioPlayer != null && audioPlayer.isPlaying()) {
                    listener.onProgress(audioPlayer.getDuration(), audioPlayer.getCurrentPosition());
                }
                if (audioPlayer != null && !audioPlayer.isPlaying()) {
                    handler.removeCallbacks(audioProgressUpdater);
                }
            } catch (IllegalStateException ignored) {

            }
            handler.postDelayed(this, 100);
        }
    };
    //Handle AUDIO
    //Handle VIDEO
    Runnable videoProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (listener != null && videoPlayer != null && videoPlayer.isPlaying()) {
                listener.onProgress(videoPlayer.getDuration(), videoPlayer.getCurrentPosition());
            }
            if (videoPlayer != null && !videoPlayer.isPlaying()) {
                handler.removeCallbacks(videoProgressUpdater);
            }
            handler.postDelayed(this, 100);
        }
    };

    /**
     * The SurfaceView is created at once, so videoView is non-null after construction; the player
     * is attached to its surface only when a video is prepared.
     */
    public AudioVideoPlayer(Context c) {
        context = c;
        if (videoView == null) {
            videoView = new SurfaceView(c);
        }
    }

    public final void setListener(final OnlineListener listener) {
        this.listener = listener;
    }

    /**
     * Acts only when a loaded player exists and is not already playing: it starts it, restarts
     * progress reports and sends the playuser action to MusicService. It does nothing after
     * stopAudio has dropped the player.
     */
    public final void playAudio() {
        try {
            if (audioPlayer != null && !audioPlayer.isPlaying()) {
                playing = true;
                audioPlayer.start();
                handler.postDelayed(audioProgressUpdater, 100);
                if (MainActivity.instance.musicService != null) {
                    Intent play = new Intent(context, MusicService.class);
                    play.setAction("vnapp.ikara.action.playuser");
                    context.startService(play);
                }
            }
        } catch (IllegalStateException ignored) {

        }
    }

    /**
     * Releases any previous audio player and prepares url on a new one; playback starts in
     * onPrepared, not when this method returns. A bad data source reports onError2 and returns
     * before prepareAsync, and any other exception is swallowed.
     */
    public final void loadAudio(String url) {
        try {
            if (audioPlayer != null) {
                audioPlayer.release();
                audioPlayer = null;
            }
            audioPlayer = new MediaPlayer();
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion counts only with a listener set and playing true; without a
                    // listener, playing and status stay unchanged.
                    if (listener != null && playing) {
                        status = "ONSTOP";
                        playing = false;
                        listener.onStopped();
                        if (looping) {
                            audioPlayer.start();
                            status = "ONPLAY";
                            playing = true;
                            listener.onStarted();
                        }
                    }
                }
            });
            // Shows a toast and returns true, which marks the error handled so MediaPlayer does
            // not also call the completion listener.
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Utils.showToast(context, "Kh\u00f4ng th\u1ec3 ch\u01a1i b\u00e0i thu");
                    if (listener != null) {
                        listener.onError2();
                    }
                    status = "ONSTOP";
                    return true;
                }
            });
            try {
                audioPlayer.setDataSource(url);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError2();
                }
                return;
            }
            // Starts playback as soon as the player is prepared, so loadAudio alone is enough to
            // play; the first progress report waits 1000 ms, not 100.
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioPlayer.start();
                    if (listener != null) {
                        listener.onStarted();
                    }
                    status = "ONPLAY";
                    playing = true;
                    handler.postDelayed(audioProgressUpdater, 1000);
                }

            });
            // Returns at once; any failure during preparation arrives through the error listener
            // set above.
            audioPlayer.prepareAsync();
        } catch (Exception ignored) {

        }
    }

    /**
     * Seeks to p milliseconds only while audio is playing; while paused or stopped the call does
     * nothing.
     */
    public final void seekAudio(int p) {
        try {
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.seekTo(p);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Pauses only a playing player and then sends the pauseuser action. The progress loop is
     * cancelled in every case, even when nothing was paused.
     */
    public final void pauseAudio() {
        try {
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.pause();
                if (MainActivity.instance.musicService != null) {
                    Intent pause = new Intent(context, MusicService.class);
                    pause.setAction("vnapp.ikara.action.pauseuser");
                    context.startService(pause);
                }
            }
        } catch (IllegalStateException ignored) {

        }
        handler.removeCallbacks(audioProgressUpdater);
    }

    /**
     * Stops, resets and releases the player and sets it to null, so later play, seek and getter
     * calls do nothing or return defaults until loadAudio runs again.
     */
    public final void stopAudio() {
        try {
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.reset();
                audioPlayer.release();
                audioPlayer = null;
            }
        } catch (IllegalStateException ignored) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Duration in milliseconds, or 0 when there is no player or it throws IllegalStateException.
     */
    public final int getAudioDuration() {
        int value = 0;
        try {
            if (audioPlayer != null) {
                value = audioPlayer.getDuration();
            }
        } catch (IllegalStateException ignored) {

        }
        return value;
    }

    /**
     * This local playing hides the field; the result comes only from the player and is false when
     * there is none or the call throws.
     */
    public final boolean isAudioPlaying() {
        boolean playing = false;
        try {
            if (audioPlayer != null)
                playing = audioPlayer.isPlaying();
        } catch (Exception ignored) {

        }
        return playing;
    }

    /**
     * Current position in milliseconds, or 0 when there is no player or the call throws.
     */
    public final int getAudioPosition() {
        int value = 0;
        try {
            if (audioPlayer != null) {
                value = audioPlayer.getCurrentPosition();
            }
        } catch (Exception ignored) {

        }
        return value;
    }

    //Handle VIDEO
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Attaches a newly created surface; this covers the case where onPrepared ran before the
        // surface was valid.
        if (videoPlayer != null) {
            videoPlayer.setDisplay(surfaceHolder);
            status = "ONPLAY";
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        Log.e("REAL", "W : " + w + " H : " + h);
        // Fits the video to width w, then shrinks it to the view height if needed. Example: a
        // 1280x720 video with w 1080 gives realHeight 720*1080/1280 = 607. If the view is only 500
        // high, realHeight becomes 500 and realWidth 1280*500/720 = 888, by integer division.
        if (videoWidth != 0 && videoHeight != 0) {
            int realWidth = w;
            int realHeight = (videoHeight * w) / videoWidth;
            if (realHeight > videoView.getHeight()) {
                realHeight = videoView.getHeight();
                realWidth = (videoWidth * realHeight) / videoHeight;
                surfaceHolder.setFixedSize(realWidth, realHeight);
            } else {
                surfaceHolder.setFixedSize(w, realHeight);
            }
            // New RelativeLayout params set only a size, so they replace any rules the view's
            // earlier params carried.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    realWidth, realHeight);
            videoView.setLayoutParams(params);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Detaches the display from the destroyed surface; the video player is not paused here and
        // keeps running without output.
        status = "ONSTOP";
        if (videoPlayer != null) {
            videoPlayer.setDisplay(null);
        }

    }

    /**
     * Overwrites status directly; nothing limits the value to ONPLAY or ONSTOP.
     */
    public final void setStatus(String statusDo) {
        status = statusDo;
    }

    /**
     * Same flow as loadAudio, but the old progress loop is cancelled before release. The prepared
     * callback attaches the surface, starts playback and reports the video size.
     */
    public final void loadVideo(String url) {
        videoUrl = url;
        try {
            if (videoPlayer != null) {
                handler.removeCallbacks(videoProgressUpdater);
                videoPlayer.release();
                videoPlayer = null;
            }
            videoPlayer = new MediaPlayer();
            videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returning true keeps the completion listener from running after an error; unlike the
            // audio handler, this one leaves status unchanged.
            videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Utils.showToast(context, "Kh\u00f4ng th\u1ec3 ch\u01a1i b\u00e0i thu");
                    if (listener != null) {
                        listener.onError2();
                    }
                    return true;
                }
            });
            videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // status becomes ONSTOP on every completion; playing and the listener calls
                    // change only when a listener is set and playing is true.
                    status = "ONSTOP";
                    if (listener != null && playing) {
                        playing = false;
                        listener.onStopped();
                        if (looping) {
                            mp.start();
                            playing = true;
                            listener.onStarted();
                        }
                    }
                }
            });
            try {
                videoPlayer.setDataSource(url);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError2();
                }
                return;
            }
            videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @SuppressWarnings("SuspiciousNameCombination")
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    int width = mediaPlayer.getVideoWidth();
                    int height = mediaPlayer.getVideoHeight();
                    Log.e("WHHHHH", "w" + width + " h" + height);
                    // Registers the surface callbacks only once a video is prepared, so surface
                    // events before the first prepare do not reach this object.
                    videoView.getHolder().addCallback(AudioVideoPlayer.this);
                    // When the surface already exists it is attached now; otherwise surfaceCreated
                    // attaches it later.
                    if (videoView.getHolder().getSurface().isValid()) {
                        videoPlayer.setDisplay(videoView.getHolder());
                    }
                    videoPlayer.start();
                    playing = true;
                    if (listener != null) {
                        listener.onStarted();
                    }
                    handler.postDelayed(videoProgressUpdater, 100);
                    // MediaPlayer reports 0 for media without video; 360x480 is reported instead
                    // in that case.
                    if (width == 0 || height == 0) {
                        width = 360;
                        height = 480;
                    }
                    if (listener != null){
                        listener.onVideoSizeChanged(width, height);
                    }
                }
            });

            videoPlayer.prepareAsync();
        } catch (Exception ignored) {

        }
    }

    /**
     * Same as pauseAudio but for video, with the progress loop cancelled inside the try.
     */
    public final void pauseVideo() {
        try {
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                videoPlayer.pause();
                if (MainActivity.instance.musicService != null) {
                    Intent pause = new Intent(context, MusicService.class);
                    pause.setAction("vnapp.ikara.action.pauseuser");
                    context.startService(pause);
                }
            }
            handler.removeCallbacks(videoProgressUpdater);
        } catch (IllegalStateException ignored) {

        }
    }

    /**
     * Releases and drops the video player like stopAudio; videoUrl and the surface callback
     * registration are left as they are.
     */
    public final void stopVideo() {
        try {
            if (videoPlayer != null) {
                videoPlayer.stop();
                videoPlayer.reset();
                videoPlayer.release();
                videoPlayer = null;
            }
        } catch (IllegalStateException ignored) {
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    /**
     * Resumes a loaded, paused video and sends the playuser action; does nothing once stopVideo
     * has dropped the player.
     */
    public final void playVideo() {
        try {
            if (videoPlayer != null && !videoPlayer.isPlaying()) {
                playing = true;
                videoPlayer.start();
                handler.postDelayed(videoProgressUpdater, 100);
                if (MainActivity.instance.musicService != null) {
                    Intent play = new Intent(context, MusicService.class);
                    play.setAction("vnapp.ikara.action.playuser");
                    context.startService(play);
                }
            }
        } catch (IllegalStateException ignored) {

        }
    }

    /**
     * Seeks only while playing; unlike seekAudio there is no catch around the call.
     */
    public final void seekVideo(int p) {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.seekTo(p);
        }
    }

    /**
     * Duration in milliseconds, or 0 with no player or on IllegalStateException.
     */
    public final int getVideoDuration() {
        int value = 0;
        try {
            if (videoPlayer != null) {
                value = videoPlayer.getDuration();
            }
        } catch (IllegalStateException ignored) {

        }
        return value;
    }

    public final int getVideoPosition() {
        int value = 0;
        try {
            if (videoPlayer != null) {
                value = videoPlayer.getCurrentPosition();
            }
        } catch (Exception ignored) {

        }
        return value;
    }

    public final boolean isVideoPlaying() {
        boolean playing = false;
        try {
            if (videoPlayer != null)
                playing = videoPlayer.isPlaying();
        } catch (Exception ignored) {

        }
        return playing;
    }

    /**
     * onProgress takes duration first and position second; onError2 covers both a rejected data
     * source and a playback error; onVideoSizeChanged fires only from loadVideo.
     */
    public interface OnlineListener {

        void onStopped();

        void onProgress(int duration, int position);

        void onStarted();

        void onVideoSizeChanged(int w, int h);

        void onError2();
    }
}
