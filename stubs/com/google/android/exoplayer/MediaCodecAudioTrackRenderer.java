// Stands in for MediaCodecAudioTrackRenderer of the app's modified ExoPlayer v1 fork
// (com.google.android.exoplayer), which also takes a second audio file and an audio session id:
// holds what it is built with.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.File;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public interface EventListener {
    }

    final ExtractorSampleSource source;
    final int streamType;
    final File secondTrack;
    final int audioSessionId;

    /** drmSessionManager is not used (the app passes null). */
    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, MediaCodecSelector selector,
                                        Object drmSessionManager, boolean playClearSamplesWithoutKeys,
                                        Handler eventHandler, EventListener eventListener,
                                        AudioCapabilities audioCapabilities, int streamType,
                                        File secondTrack, int audioSessionId) {
        this.source = source;
        this.streamType = streamType;
        this.secondTrack = secondTrack;
        this.audioSessionId = audioSessionId;
    }
}
