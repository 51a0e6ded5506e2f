// Stands in for ExoPlayer v2's ExoPlaybackException (com.google.android.exoplayer2): the error
// SimpleExoPlayer reports when a MediaPlayer cannot open or play a source.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
