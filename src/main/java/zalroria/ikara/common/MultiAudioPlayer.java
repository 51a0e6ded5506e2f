package zalroria.ikara.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays a take for mixing: the backing track (first), the recorded vocal (second) and, for a
 * camera take, its video. The vocal and the video run delay ms ahead of the backing track, which
 * drives position, duration and the end of playback. Event names: "ONSTOP", "ONPLAY", "ONPAUSE".
 */
public class MultiAudioPlayer {
    /** The player last prepared; the static volume calls of the mixing bars act on it. */
    private static MultiAudioPlayer current;

    private Context context;
    private MediaPlayer firstPlayer;
    private MediaPlayer secondPlayer;
    private MediaPlayer videoPlayer;
    private int delay;
    private String eventName = "ONSTOP";
    private UpdateSeekbarListener seekbarListener;
    private final Handler handler = new Handler();

    /**
     * Reports the backing track's position every 200 ms while playing, and keeps the vocal within
     * 100 ms of where the delay puts it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (firstPlayer != null && "ONPLAY".equals(eventName)) {
                    int position = firstPlayer.getCurrentPosition();
                    if (secondPlayer != null && secondPlayer.isPlaying()
                            && Math.abs(secondPlayer.getCurrentPosition() - (position + delay)) > 100
                            && position + delay >= 0 && position + delay < secondPlayer.getDuration()) {
                        secondPlayer.seekTo(position + delay);
                    }
                    if (seekbarListener != null) {
                        seekbarListener.onProgress(position, firstPlayer.getDuration());
                    }
                    handler.postDelayed(this, 200);
                }
            } catch (IllegalStateException e) {
                Utils.logException(e);
            }
        }
    };

    public interface UpdateSeekbarListener {
        void onProgress(int currentPosition, int duration);

        void onPlaybackStopped();

        void onPlaybackStarted();
    }

    public MultiAudioPlayer(Context context) {
        this.context = context;
    }

    public final void setSeekbarListener(UpdateSeekbarListener listener) {
        seekbarListener = listener;
    }

    public final String getEventName() {
        return eventName;
    }

    /**
     * Opens the backing track and the vocal; play() starts them.
     */
    public final void prepareAudio(String songPath, String vocalPath, int delay) throws IOException {
        prepareAudioWithVideo(songPath, vocalPath, null, null, delay);
    }

    /**
     * Same as prepareAudio, with the take's video drawn on holder.
     */
    public final void prepareAudioWithVideo(String songPath, String vocalPath, String videoPath, SurfaceHolder holder, int delay) throws IOException {
        stop();
        release();
        current = this;
        this.delay = delay;
        firstPlayer = open(songPath);
        secondPlayer = open(vocalPath);
        if (videoPath != null) {
            videoPlayer = open(videoPath);
            videoPlayer.setVolume(0f, 0f);
            if (holder != null) {
                videoPlayer.setDisplay(holder);
            }
        }
        firstPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
    }

    private MediaPlayer open(String path) throws IOException {
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        FileInputStream fis = new FileInputStream(path);
        try {
            player.setDataSource(fis.getFD());
        } finally {
            fis.close();
        }
        player.prepare();
        return player;
    }

    /**
     * Starts or resumes all tracks together, the vocal and video delay ms ahead.
     */
    public final void play() {
        if (firstPlayer == null) {
            return;
        }
        try {
            int position = firstPlayer.getCurrentPosition();
            firstPlayer.start();
            startFollower(secondPlayer, position);
            startFollower(videoPlayer, position);
            eventName = "ONPLAY";
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 200);
            if (seekbarListener != null) {
                seekbarListener.onPlaybackStarted();
            }
        } catch (IllegalStateException e) {
            Utils.logException(e);
        }
    }

    private void startFollower(MediaPlayer player, int position) {
        if (player != null && position + delay < player.getDuration()) {
            player.seekTo(Math.max(0, position + delay));
            player.start();
        }
    }

    public final void pause() {
        try {
            if (firstPlayer != null && firstPlayer.isPlaying()) {
                firstPlayer.pause();
            }
            if (secondPlayer != null && secondPlayer.isPlaying()) {
                secondPlayer.pause();
            }
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
        } catch (IllegalStateException e) {
            Utils.logException(e);
        }
        eventName = "ONPAUSE";
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Stops all tracks; play() then starts again from the beginning. The listener hears of it when
     * something was playing or paused.
     */
    public final void stop() {
        handler.removeCallbacks(progressUpdater);
        boolean wasActive = !"ONSTOP".equals(eventName);
        eventName = "ONSTOP";
        try {
            if (firstPlayer != null) {
                firstPlayer.pause();
                firstPlayer.seekTo(0);
            }
            if (secondPlayer != null) {
                secondPlayer.pause();
            }
            if (videoPlayer != null) {
                videoPlayer.pause();
            }
        } catch (IllegalStateException e) {
            Utils.logException(e);
        }
        if (wasActive && seekbarListener != null) {
            seekbarListener.onPlaybackStopped();
        }
    }

    public final void release() {
        if (firstPlayer != null) {
            firstPlayer.release();
        }
        if (secondPlayer != null) {
            secondPlayer.release();
        }
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        firstPlayer = null;
        secondPlayer = null;
        videoPlayer = null;
    }

    public final boolean isPlaying() {
        try {
            return firstPlayer != null && firstPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public final void seekTo(long position) {
        if (firstPlayer == null) {
            return;
        }
        firstPlayer.seekTo((int) position);
        if (secondPlayer != null && position + delay >= 0 && position + delay < secondPlayer.getDuration()) {
            secondPlayer.seekTo((int) position + delay);
        }
        if (videoPlayer != null && position + delay >= 0 && position + delay < videoPlayer.getDuration()) {
            videoPlayer.seekTo((int) position + delay);
        }
    }

    /**
     * A new delay moves the vocal and the video at once.
     */
    public final void setDelay(int delay) {
        this.delay = delay;
        if (firstPlayer != null && isPlaying()) {
            seekTo(firstPlayer.getCurrentPosition());
        }
    }

    /** Volume (0-100) of the backing track. */
    public static void seekFirst(int volume) {
        if (current != null && current.firstPlayer != null) {
            current.firstPlayer.setVolume(volume / 100f, volume / 100f);
        }
    }

    /** Volume (0-100) of the vocal. */
    public static void seekSecond(int volume) {
        if (current != null && current.secondPlayer != null) {
            current.secondPlayer.setVolume(volume / 100f, volume / 100f);
        }
    }

    /** Holds the vocal while the backing track goes on. */
    public static void pauseSecondary() {
        if (current != null && current.secondPlayer != null && current.secondPlayer.isPlaying()) {
            current.secondPlayer.pause();
        }
    }

    /** Lets a held vocal go on, back in step with the backing track. */
    public static void resumeSecondary() {
        if (current != null && current.isPlaying() && current.secondPlayer != null && !current.secondPlayer.isPlaying()) {
            current.startFollower(current.secondPlayer, current.firstPlayer.getCurrentPosition());
        }
    }
}
