/*
 * Starts a song search through SearchFragment.performSearch when Enter goes down. The fragment is
 * reached through a WeakReference, so the key does nothing once the fragment has been collected.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Starts a song search when Enter is pressed.
 * 
 */
final class SearchFragmentKeyListener implements View.OnKeyListener {

	/**
	 * Instance of {@link SearchFragment}.
	 */
	private final WeakReference<SearchFragment> fragmentRef;

	/** The context. */
	private Context context;
	
	/**
	 * Instantiates {@code SearchFragmentKeyListener}.
	 */
	public SearchFragmentKeyListener(SearchFragment searchFragment, Context context) {
		fragmentRef = new WeakReference<SearchFragment>(searchFragment);
		this.context =context;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		// Only ACTION_DOWN counts, so one Enter press, which also sends a key-up, searches once.
		// The result of performSearch tells the view whether the key was consumed, and every other
		// key returns false to pass through.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				SearchFragment searchFragment = fragmentRef.get();
				if (searchFragment != null) {
					return SearchFragment.performSearch(searchFragment, context);
				}
			}
		}
		return false;
	}

}
