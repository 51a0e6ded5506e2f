// Stands in for SimpleExoPlayer of the app's modified ExoPlayer v2 fork
// (com.google.android.exoplayer2). Playback is handed on to android.media.MediaPlayer: one for the
// prepared source (the video), one for the backing track and one for the vocal, kept in step
// with the backing track (the vocal and video delayMs ahead of it). Beat and vocal volumes (0-100)
// go to MediaPlayer.setVolume; echo, bass and treble are kept for the getters only.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private static final int SYNC_INTERVAL_MS = 200;
    private static final int MAX_DRIFT_MS = 150;

    private final Context context;
    private final String beatPath;
    private final String vocalPath;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private MediaPlayer video;
    private MediaPlayer beat;
    private MediaPlayer vocal;
    private MediaPlayer master;
    private int unprepared;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int delay;
    private int beatVolume = 100;
    private int vocalVolume = 100;
    private int echo;
    private int bass;
    private int treble;
    private SurfaceHolder surfaceHolder;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            attachSurface();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (video != null) {
                try {
                    video.setDisplay(null);
                } catch (RuntimeException ignored) {
                }
            }
        }
    };

    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            sync();
            handler.postDelayed(this, SYNC_INTERVAL_MS);
        }
    };

    SimpleExoPlayer(Context context, String beatPath, int delayMs, String vocalPath) {
        this.context = context;
        this.beatPath = beatPath;
        this.delay = delayMs;
        this.vocalPath = vocalPath;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Opens the source and the two tracks; READY is reported once all are prepared. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        releasePlayers();
        Uri videoUri = mediaSource instanceof ExtractorMediaSource ? ((ExtractorMediaSource) mediaSource).getUri() : null;
        try {
            video = open(videoUri);
            beat = open(beatPath == null ? null : Uri.parse(beatPath));
            vocal = open(vocalPath == null ? null : Uri.parse(vocalPath));
        } catch (Exception e) {
            fail(e);
            return;
        }
        master = beat != null ? beat : vocal != null ? vocal : video;
        if (master == null) {
            return;
        }
        attachSurface();
        setState(STATE_BUFFERING);
        for (MediaPlayer mp : players) {
            mp.prepareAsync();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (state == STATE_READY) {
            if (playWhenReady) {
                startPlayback();
            } else {
                pausePlayback();
            }
        }
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public long getDuration() {
        if (master == null || state == STATE_IDLE || state == STATE_BUFFERING) {
            return 0;
        }
        return master.getDuration();
    }

    public long getCurrentPosition() {
        if (master == null || state == STATE_IDLE || state == STATE_BUFFERING) {
            return 0;
        }
        return state == STATE_ENDED ? master.getDuration() : master.getCurrentPosition();
    }

    public void seekTo(long positionMs) {
        if (master == null || state == STATE_IDLE || state == STATE_BUFFERING) {
            return;
        }
        master.seekTo((int) positionMs);
        if (state == STATE_ENDED) {
            setState(STATE_READY);
            if (playWhenReady) {
                startPlayback();
            }
        } else {
            sync();
        }
    }

    public void release() {
        releasePlayers();
        listeners.clear();
        setVideoSurfaceHolder(null);
    }

    /** Where the video is drawn; SimpleExoPlayerView.setPlayer hands its surface over. */
    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
        }
        surfaceHolder = holder;
        if (holder != null) {
            holder.addCallback(surfaceCallback);
        }
        attachSurface();
    }

    public void setBeatVolume(int volume) {
        beatVolume = volume;
        applyVolumes();
    }

    public int getBeatVolume() {
        return beatVolume;
    }

    public void setVocalVolume(int volume) {
        vocalVolume = volume;
        applyVolumes();
    }

    public int getVocalVolume() {
        return vocalVolume;
    }

    public void setEcho(int echo) {
        this.echo = echo;
    }

    public int getEcho() {
        return echo;
    }

    public void setBass(int bass) {
        this.bass = bass;
    }

    public int getBass() {
        return bass;
    }

    public void setTreble(int treble) {
        this.treble = treble;
    }

    public int getTreble() {
        return treble;
    }

    /** How far (ms) the vocal and video run ahead of the backing track. */
    public void setDelay(int delayMs) {
        delay = delayMs;
        sync();
    }

    public int getDelay() {
        return delay;
    }

    private MediaPlayer open(Uri uri) throws Exception {
        if (uri == null || uri.toString().isEmpty()) {
            return null;
        }
        final MediaPlayer mp = new MediaPlayer();
        players.add(mp);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setDataSource(context, uri);
        unprepared++;
        mp.setOnPreparedListener(p -> {
            if (players.contains(p) && --unprepared == 0) {
                applyVolumes();
                setState(STATE_READY);
                if (playWhenReady) {
                    startPlayback();
                }
            }
        });
        mp.setOnCompletionListener(p -> {
            if (p == master && state == STATE_READY) {
                pausePlayback();
                setState(STATE_ENDED);
            }
        });
        mp.setOnErrorListener((p, what, extra) -> {
            if (players.contains(p)) {
                fail(new RuntimeException("MediaPlayer error " + what + "/" + extra + " for " + uri));
            }
            return true;
        });
        return mp;
    }

    private void startPlayback() {
        try {
            master.start();
        } catch (IllegalStateException e) {
            fail(e);
            return;
        }
        handler.removeCallbacks(syncRunnable);
        syncRunnable.run();
    }

    private void pausePlayback() {
        handler.removeCallbacks(syncRunnable);
        for (MediaPlayer mp : players) {
            try {
                if (mp.isPlaying()) {
                    mp.pause();
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /** Starts, pauses or seeks each follower so it stays within MAX_DRIFT_MS of the master. */
    private void sync() {
        if (master == null || state != STATE_READY || !playWhenReady) {
            return;
        }
        try {
            int position = master.getCurrentPosition();
            for (MediaPlayer mp : players) {
                if (mp == master) {
                    continue;
                }
                int target = position + (master == beat ? delay : 0);
                int duration = mp.getDuration();
                if (target < 0 || (duration > 0 && target >= duration)) {
                    if (mp.isPlaying()) {
                        mp.pause();
                    }
                } else if (!mp.isPlaying()) {
                    mp.seekTo(target);
                    mp.start();
                } else if (Math.abs(mp.getCurrentPosition() - target) > MAX_DRIFT_MS) {
                    mp.seekTo(target);
                }
            }
        } catch (IllegalStateException ignored) {
        }
    }

    private void applyVolumes() {
        try {
            if (beat != null) {
                beat.setVolume(beatVolume / 100f, beatVolume / 100f);
            }
            if (vocal != null) {
                vocal.setVolume(vocalVolume / 100f, vocalVolume / 100f);
            }
            if (video != null) {
                // The camera video carries no sound of its own when the tracks are played.
                float v = beat != null || vocal != null ? 0f : 1f;
                video.setVolume(v, v);
            }
        } catch (IllegalStateException ignored) {
        }
    }

    private void attachSurface() {
        if (video == null) {
            return;
        }
        try {
            SurfaceHolder h = surfaceHolder;
            video.setDisplay(h != null && h.getSurface() != null && h.getSurface().isValid() ? h : null);
        } catch (RuntimeException ignored) {
        }
    }

    private void fail(Exception e) {
        releasePlayers();
        final ExoPlaybackException error = new ExoPlaybackException(String.valueOf(e.getMessage()), e);
        onMain(() -> {
            for (EventListener l : listeners) {
                l.onPlayerError(error);
            }
        });
        setState(STATE_IDLE);
    }

    private void releasePlayers() {
        handler.removeCallbacks(syncRunnable);
        for (MediaPlayer mp : players) {
            try {
                mp.release();
            } catch (RuntimeException ignored) {
            }
        }
        players.clear();
        video = beat = vocal = master = null;
        unprepared = 0;
        state = STATE_IDLE;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            notifyState();
        }
    }

    private void notifyState() {
        final boolean p = playWhenReady;
        final int s = state;
        onMain(() -> {
            for (EventListener l : listeners) {
                l.onPlayerStateChanged(p, s);
            }
        });
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
