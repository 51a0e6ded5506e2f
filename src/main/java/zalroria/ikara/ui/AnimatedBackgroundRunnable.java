/*
 * Drives a background slideshow: each run loads a new image for the player fragment, then reposts
 * itself on the fragment's handler 10000 ms (10 s) later. It stops once the fragment has been
 * collected or is no longer active.
 */
package zalroria.ikara.ui;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class AnimatedBackgroundRunnable implements Runnable {
    private WeakReference<PlayerFragment> fragmentRef;
    private Context context = null;

    public AnimatedBackgroundRunnable(PlayerFragment fragment, Context context) {
        this.fragmentRef = new WeakReference<PlayerFragment>(fragment);
        this.context = context;
    }

    public final void run() {
        PlayerFragment fragment = fragmentRef.get();
        if (fragment != null && fragment.active) {
            PlayerFragment.loadBackgroundImage(fragment, context);
            fragment.animationHandler.postDelayed(this, 10000);
        }
    }


}
