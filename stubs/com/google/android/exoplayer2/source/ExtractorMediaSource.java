// Stands in for ExoPlayer v2's ExtractorMediaSource (com.google.android.exoplayer2.source): a
// media file at a Uri; SimpleExoPlayer hands the Uri to android.media.MediaPlayer.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public class ExtractorMediaSource implements MediaSource {
    private final Uri uri;

    /** Only uri is used; eventListener is not (the app passes null). */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
                                Object eventListener) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
