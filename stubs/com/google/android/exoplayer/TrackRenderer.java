// Stands in for ExoPlayer v1's TrackRenderer (com.google.android.exoplayer). No v1 player is used
// by the app (its DemoPlayer is absent), so renderers only hold what they are built from.
package com.google.android.exoplayer;

public abstract class TrackRenderer {
}
