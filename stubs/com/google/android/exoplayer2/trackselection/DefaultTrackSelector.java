// Stands in for ExoPlayer v2's DefaultTrackSelector (com.google.android.exoplayer2.trackselection);
// MediaPlayer picks the tracks, so it only holds its factory.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    final TrackSelection.Factory factory;

    public DefaultTrackSelector(TrackSelection.Factory factory) {
        this.factory = factory;
    }
}
