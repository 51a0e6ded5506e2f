// Stands in for ExoPlayer v2's DefaultExtractorsFactory (com.google.android.exoplayer2.extractor);
// MediaPlayer does the demuxing, so it carries nothing.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}
