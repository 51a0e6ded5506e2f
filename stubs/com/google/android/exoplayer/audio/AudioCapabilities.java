// Stands in for ExoPlayer v1's AudioCapabilities (com.google.android.exoplayer.audio): plain PCM
// output only.
package com.google.android.exoplayer.audio;

import android.content.Context;

public class AudioCapabilities {
    private static final AudioCapabilities PCM_ONLY = new AudioCapabilities();

    public static AudioCapabilities getCapabilities(Context context) {
        return PCM_ONLY;
    }
}
