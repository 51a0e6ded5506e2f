// Stands in for the smoothappbarlayout library's base.Utils. The app bar scrolling itself is left to
// AppBarLayout's own CoordinatorLayout behaviour, so syncing only reports whether a page has a target.
package me.henrytao.smoothappbarlayout.base;

import android.view.View;

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout;

public final class Utils {
    private Utils() {
    }

    /** True when the page has a scroll target to follow the app bar with. */
    public static boolean syncOffset(SmoothAppBarLayout smoothAppBarLayout, View target, int verticalOffset,
                                     View scrollTarget) {
        return smoothAppBarLayout != null && scrollTarget != null;
    }
}
