/*
 * Runs SearchRecordingsFragment.performSearch on click, matching the song search button listener
 * but for recordings. The fragment is held through a WeakReference, so a click after it has been
 * collected does nothing. The context is kept strongly and handed to the search.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Starts a recording search when clicked.
 */
final class SearchRecordingsClickListener implements View.OnClickListener {

    /**
     * Instance of {@link SearchRecordingsFragment}.
     */
    private final WeakReference<SearchRecordingsFragment> fragmentRef;

    /** The context. */
    private Context context;
    
    /**
     * Instantiates {@code SearchRecordingsClickListener}.
     */
    public SearchRecordingsClickListener(SearchRecordingsFragment searchFragment, Context context) {
        fragmentRef = new WeakReference<SearchRecordingsFragment>(searchFragment);
        this.context = context;
    }

    /** {@inheritDoc} */
    @Override
    public final void onClick(View view) {
    	SearchRecordingsFragment searchFragment = fragmentRef.get();
        if (searchFragment != null) {
        	SearchRecordingsFragment.performSearch(searchFragment, context);
        }
    }
}
