// Stands in for ExoPlayer v1's ExtractorSampleSource (com.google.android.exoplayer.extractor):
// holds the media Uri and buffer settings it is built with.
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public class ExtractorSampleSource {

    public interface EventListener {
    }

    final Uri uri;
    final DefaultUriDataSource dataSource;
    final int requestedBufferSize;

    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, DefaultAllocator allocator,
                                 int requestedBufferSize, Handler eventHandler,
                                 EventListener eventListener, int eventSourceId) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.requestedBufferSize = requestedBufferSize;
    }
}
