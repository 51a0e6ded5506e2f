// Stands in for ExoPlayer v2's Timeline (com.google.android.exoplayer2); only its type is used.
package com.google.android.exoplayer2;

public class Timeline {
}
