// Stands in for ExoPlayer v1's DefaultBandwidthMeter (com.google.android.exoplayer.upstream);
// nothing is measured.
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public class DefaultBandwidthMeter {

    public interface EventListener {
    }

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    }
}
