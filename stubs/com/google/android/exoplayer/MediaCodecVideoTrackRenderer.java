// Stands in for ExoPlayer v1's MediaCodecVideoTrackRenderer (com.google.android.exoplayer): holds
// the sample source and settings it is built with.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public interface EventListener {
    }

    final ExtractorSampleSource source;
    final int scalingMode;
    final long allowedJoiningTimeMs;
    final int maxDroppedFrameCountToNotify;

    public MediaCodecVideoTrackRenderer(Context context, ExtractorSampleSource source,
                                        MediaCodecSelector selector, int scalingMode,
                                        long allowedJoiningTimeMs, Handler eventHandler,
                                        EventListener eventListener, int maxDroppedFrameCountToNotify) {
        this.source = source;
        this.scalingMode = scalingMode;
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.maxDroppedFrameCountToNotify = maxDroppedFrameCountToNotify;
    }
}
