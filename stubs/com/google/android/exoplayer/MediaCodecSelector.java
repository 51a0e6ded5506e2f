// Stands in for ExoPlayer v1's MediaCodecSelector (com.google.android.exoplayer); only DEFAULT is
// used.
package com.google.android.exoplayer;

public class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
