// Stands in for ExoPlayer v1's DefaultAllocator (com.google.android.exoplayer.upstream): holds its
// unit size.
package com.google.android.exoplayer.upstream;

public class DefaultAllocator {
    final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }
}
