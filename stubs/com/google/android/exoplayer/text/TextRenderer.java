// Stands in for ExoPlayer v1's TextRenderer (com.google.android.exoplayer.text): what a
// TextTrackRenderer reports subtitles to.
package com.google.android.exoplayer.text;

public interface TextRenderer {
}
