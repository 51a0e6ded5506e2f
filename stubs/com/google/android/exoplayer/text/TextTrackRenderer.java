// Stands in for ExoPlayer v1's TextTrackRenderer (com.google.android.exoplayer.text): holds the
// sample source and the renderer it reports to.
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class TextTrackRenderer extends TrackRenderer {
    final ExtractorSampleSource source;
    final TextRenderer textRenderer;

    public TextTrackRenderer(ExtractorSampleSource source, TextRenderer textRenderer, Looper looper) {
        this.source = source;
        this.textRenderer = textRenderer;
    }
}
