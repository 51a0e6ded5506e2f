// Stands in for the third-party SDK launcher MainActivity starts: nothing to start.
package com.thirdparty.sdk;

import android.content.Context;

public final class SdkLauncher {
    private SdkLauncher() {
    }

    public static void init(Context context) {
    }

    public static void start(Context context) {
    }
}
