// Stands in for ExoPlayer v2's TrackGroupArray (com.google.android.exoplayer2.source); only its
// type is used.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
