// Stands in for ExoPlayer v1's DefaultUriDataSource (com.google.android.exoplayer.upstream): holds
// the user agent it is built with.
package com.google.android.exoplayer.upstream;

import android.content.Context;

public class DefaultUriDataSource {
    final String userAgent;

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent) {
        this.userAgent = userAgent;
    }
}
