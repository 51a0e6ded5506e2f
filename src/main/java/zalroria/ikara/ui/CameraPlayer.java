/*
 * Plays a Recording through a SimpleExoPlayer built from the backing track URL, delay and vocal
 * URL, with the recording's video loaded as an extractor MediaSource. playSong and playDuet each
 * release the old player and build a new one. The player then calls onPlayerStateChanged, which
 * applies the recording's music and vocal volumes once ready and runs a 200 ms seekbar loop on a
 * Handler. Effect setters forward to the current player and do nothing while none exists.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import zalroria.ikara.common.MyApplication;
import zalroria.ikara.serializable.Recording;

public class CameraPlayer implements ExoPlayer.EventListener, PlaybackControlView.VisibilityListener{
    /**
     * Assigned by playSong or playDuet before prepare; onPlayerStateChanged reads its effects
     * whenever the player becomes ready.
     */
    Recording recording;
    Context context;
    public SimpleExoPlayer player;
    TrackSelection.Factory trackSelectionFactory;
    String status = "ONSTOP";
    private DataSource.Factory dataSourceFactory;
    DefaultBandwidthMeter bandwidthMeter;
    private UpdateSeekbarListener seekbarListener;
    final Handler handler = new Handler();
    /**
     * Every 200 ms reports position then duration, both cast to int milliseconds, to the seekbar
     * listener; with no listener set nothing is reported.
     */
    Runnable seekbarUpdater = new Runnable() {
        private long lastUpdateTime = 0;
        @Override
        public void run() {
            boolean updated = false;
            if (seekbarListener != null) {
                try {
                    seekbarListener.onProgress(getCurrentPosition(), player != null ? (int) player.getDuration() : 0);
                    updated = true;
                } catch (IllegalStateException ignored) {
                }
            }
            if (!updated) {
                handler.removeCallbacks(seekbarUpdater);
            }
            handler.postDelayed(this, 200);
        }

    };

    /**
     * The context must be a MainActivity whose application is a MyApplication, since both are
     * cast. One bandwidth meter feeds both the data source factory and the adaptive track
     * selection factory.
     */
    public CameraPlayer(Context c) {
        context = c;
        bandwidthMeter = new DefaultBandwidthMeter();
        dataSourceFactory = ((MyApplication) ((MainActivity) context).getApplication()).createDataSourceFactory(bandwidthMeter);
        trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
    }

    public final void setSeekbarListener(UpdateSeekbarListener listener) {
        seekbarListener = listener;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * READY comes after the first prepare and again after each rebuffer or seek, so volumes are
     * reapplied and onPlaybackStarted can fire more than once. Removing before posting keeps only
     * one seekbar loop queued.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            // Playback end stops the seekbar loop and tells the listener that playback stopped.
            case ExoPlayer.STATE_ENDED:
                status = "ONSTOP";
                if (seekbarListener != null) {
                    seekbarListener.onPlaybackStopped();
                }
                handler.removeCallbacks(seekbarUpdater);
                break;
            case ExoPlayer.STATE_READY:
                player.setBeatVolume(recording.effects.musicVolume);
                player.setVocalVolume(recording.effects.vocalVolume);
                handler.removeCallbacks(seekbarUpdater);
                handler.post(seekbarUpdater);
                if (seekbarListener != null) {
                    seekbarListener.onPlaybackStarted();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onVisibilityChange(int visibility) {

    }

    /**
     * Builds a new player for each call, releasing the previous one. The song's local URL is
     * passed as the backing track, and only the recording's video goes through a MediaSource.
     */
    public final void playSong(Recording r, SimpleExoPlayerView playerView) {
        // Releasing first stops the previous player, whose listener is this same object, before a
        // new one is built.
        release();
        status = "ONPLAY";
        recording = r;
        // 1. Create a default TrackSelector
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(trackSelectionFactory);

        // 2. Create the player
        player =
                ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, recording.song.localSongUrl, recording.delay, recording.vocalUrl);

        // Added before prepare, so no state change of the new player is missed.
        player.addListener(this);

        // This is the MediaSource representing the media to be played.
        Uri[] uris = new Uri[1];
        Uri uriRec = Uri.parse(recording.localVideoUrl);
        uris[0] = uriRec;
        MediaSource[] mediaSources = new MediaSource[1];
        // Only index 0 is filled; the arrays hold just the one video source.
        for (int i = 0; i <= 0; i++) {
            mediaSources[i] = buildMediaSource(uris[i]);
        }

        MediaSource mediaSource = mediaSources[0];

        // Prepares with resetPosition and resetState both false; setPlayWhenReady(true) then
        // starts playback as soon as READY is reached.
        player.prepare(mediaSource, false, false);
        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
    }

    /**
     * Same steps as playSong, except the backing track comes from localDuetSongUrl.
     */
    public final void playDuet(Recording r, SimpleExoPlayerView playerView) {
        release();
        status = "ONPLAY";
        recording = r;
        // 1. Create a default TrackSelector
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(trackSelectionFactory);

        // 2. Create the player
        player =
                ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, recording.localDuetSongUrl, recording.delay, recording.vocalUrl);

        player.addListener(this);

        // This is the MediaSource representing the media to be played.
        Uri[] uris = new Uri[1];
        Uri uriRec = Uri.parse(recording.localVideoUrl);
        uris[0] = uriRec;
        MediaSource[] mediaSources = new MediaSource[1];
        for (int i = 0; i <= 0; i++) {
            mediaSources[i] = buildMediaSource(uris[i]);
        }

        MediaSource mediaSource = mediaSources[0];

        player.prepare(mediaSource, false, false);
        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
    }

    /**
     * Releases the player, which leaves it stopped; the next playSong or playDuet builds a new one.
     */
    public final void release() {
        // status becomes ONSTOP even when there is no player to release.
        status = "ONSTOP";
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * No event handler or listener is passed, so this source reports no load events.
     */
    private MediaSource buildMediaSource(Uri uri) {
        return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), null, null);
    }

    /**
     * This and the other effect setters below reach only the current player; values set before
     * playSong or playDuet are not stored and must be set again afterwards.
     */
    public final void setEcho(int echo) {
        if (player != null) {
            player.setEcho(echo);
        }
    }

    public final void setBass(int bass) {
        if (player != null) {
            player.setBass(bass);
        }
    }

    public final void setTreble(int treble) {
        if (player != null) {
            player.setTreble(treble);
        }
    }

    public final void setDelay(int delay) {
        if (player != null) {
            player.setDelay(delay);
        }
    }

    /**
     * Position in milliseconds, cast from long to int, or 0 when no player exists.
     */
    public final int getCurrentPosition() {
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    /**
     * onProgress takes position first and duration second, the reverse of
     * AudioVideoPlayer.OnlineListener.onProgress.
     */
    public interface UpdateSeekbarListener {

        public void onProgress(int position, int duration);

        public void onPlaybackStopped();

        public void onPlaybackStarted();

    }

}
