// Stands in for ExoPlayer v2's TrackSelectionArray (com.google.android.exoplayer2.trackselection);
// only its type is used.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
