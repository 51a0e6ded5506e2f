// Stands in for ExoPlayer v2's DataSource (com.google.android.exoplayer2.upstream). MediaPlayer
// reads the media itself, so a DataSource.Factory is only passed along.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
