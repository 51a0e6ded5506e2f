// Stands in for BugSense's crash reporter: nothing is reported.
package com.bugsense.trace;

import android.content.Context;

public final class BugSenseHandler {
    private BugSenseHandler() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
    }
}
