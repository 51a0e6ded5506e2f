/*
 * Loads one background image off the UI thread and installs it in the player fragment's slideshow
 * view. doInBackground picks a random file from backgroundFiles, decoded sampled to the screen
 * width, or the bundled default asset when that array is null or empty. onPostExecute swaps the
 * bitmap in on the UI thread. A null result stops the slideshow; this comes from the disabled
 * preference, a missing asset or any logged exception.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public final class BackgroundLoadTask extends AsyncTask<Object, Object, Object> {
    private WeakReference<PlayerFragment> fragmentRef;
	private Context context;

	protected final Object doInBackground(Object... params) {
		return loadBackground();
	}

	protected final void onPostExecute(Object result) {
		Bitmap bitmap = (Bitmap) result;
	       PlayerFragment fragment = fragmentRef.get();
	    if (fragment != null) {
			if (bitmap != null) {
				// The old bitmap is recycled before the new one replaces it, so each swap frees
				// the previous image's pixel memory.
				if (fragment.backgroundBitmap != null) {
					fragment.backgroundBitmap.recycle();
				}
				fragment.slideShowImage.setImageBitmap(bitmap);
				fragment.backgroundBitmap = bitmap;
			} else {
				// Removing backgroundRunnable from the handler cancels its next scheduled run, so
				// the slideshow stops instead of retrying.
				fragment.animationHandler.removeCallbacks(fragment.backgroundRunnable);
			}

		}
	}

	public BackgroundLoadTask(PlayerFragment fragment, Context context) {
        fragmentRef = new WeakReference<PlayerFragment>(fragment);
		this.context = context;
	}

	private Bitmap loadBackground() {
		Bitmap bitmap = null;
		try {
	    	PlayerFragment fragment = fragmentRef.get();
	    	if (fragment != null)
	    	{
				if (fragment.preferences.getBoolean("enable_animated_background", true) == false) {
					return bitmap;
				}
	
				if (fragment.backgroundFiles == null || fragment.backgroundFiles.length == 0) {
					AssetManager manager = context.getAssets();
					try {
						InputStream in = manager.open("defaultbackground.jpg");
						try {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} catch (IOException ex) {
						// no default background available; bitmap stays null
					}
				} else {
					int imageIndex = 0;
	
					// For 3 files the value lies in [0, 3), and the int cast truncates toward
					// zero, giving index 0, 1 or 2.
					imageIndex += ((int) (Math.random() * fragment.backgroundFiles.length));
					// The context must be a MainActivity here; otherwise the cast throws, the
					// exception is logged and the result is null.
					bitmap = zalroria.ikara.common.AppUtils.decodeSampledBitmap(
							fragment.backgroundFiles[imageIndex].getAbsolutePath(),
							zalroria.ikara.common.AppUtils.getScreenSize(
									((MainActivity) context)).x);
				}
	    	}
		} catch (Exception ex) {
			zalroria.ikara.common.AppUtils.logException(ex);
		}
		return bitmap;
	}
}
