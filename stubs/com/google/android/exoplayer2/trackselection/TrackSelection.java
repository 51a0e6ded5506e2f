// Stands in for ExoPlayer v2's TrackSelection (com.google.android.exoplayer2.trackselection); only
// its Factory type is used.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
