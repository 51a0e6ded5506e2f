/*
 * Starts a recording search through SearchRecordingsFragment.performSearch when Enter is pressed,
 * reaching the fragment through a WeakReference.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Starts a recording search when Enter is pressed.
 * 
 */
final class SearchRecordingsKeyListener implements View.OnKeyListener {

	/**
	 * Instance of {@link SearchRecordingsFragment}.
	 */
	private final WeakReference<SearchRecordingsFragment> fragmentRef;

	/** The context. */
	private Context context;
	
	/**
	 * Instantiates {@code SearchRecordingsKeyListener}.
	 */
	public SearchRecordingsKeyListener(SearchRecordingsFragment searchFragment, Context context) {
		fragmentRef = new WeakReference<SearchRecordingsFragment>(searchFragment);
		this.context =context;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		// Acting only on ACTION_DOWN keeps one Enter press from searching twice, since a key-up
		// follows it. performSearch's result reports whether the key was consumed. Every other
		// key, and a collected fragment, returns false.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				SearchRecordingsFragment searchFragment = fragmentRef.get();
				if (searchFragment != null) {
					return SearchRecordingsFragment.performSearch(searchFragment, context);
				}
			}
		}
		return false;
	}

}
