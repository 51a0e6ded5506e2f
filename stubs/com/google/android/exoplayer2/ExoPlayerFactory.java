// Stands in for ExoPlayerFactory of the app's modified ExoPlayer v2 fork
// (com.google.android.exoplayer2), whose player also plays a backing track and a vocal track.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    /**
     * A player for the source given to prepare() together with the backing track at beatPath and
     * the vocal at vocalPath (either may be null), the vocal played delayMs ahead of the beat.
     */
    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
                                                    DefaultTrackSelector trackSelector,
                                                    String beatPath, int delayMs, String vocalPath) {
        return new SimpleExoPlayer(renderersFactory.context, beatPath, delayMs, vocalPath);
    }
}
