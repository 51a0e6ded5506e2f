// Stands in for ExoPlayer v2's DefaultRenderersFactory (com.google.android.exoplayer2): holds the
// Context the player's MediaPlayers open their sources with.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    final Context context;
    final int extensionRendererMode;

    /** drmSessionManager is not used (the app passes null). */
    public DefaultRenderersFactory(Context context, Object drmSessionManager, int extensionRendererMode) {
        this.context = context;
        this.extensionRendererMode = extensionRendererMode;
    }
}
