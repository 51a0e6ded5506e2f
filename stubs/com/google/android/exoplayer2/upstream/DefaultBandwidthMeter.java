// Stands in for ExoPlayer v2's DefaultBandwidthMeter (com.google.android.exoplayer2.upstream);
// nothing is measured, it is only passed along.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
