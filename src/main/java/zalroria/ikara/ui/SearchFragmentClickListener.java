/*
 * Runs SearchFragment.performSearch on click. The fragment is held only through a WeakReference,
 * so the listener does not keep it alive, and clicks do nothing once the fragment has been
 * collected. The context is kept strongly and passed along to the search.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Starts a song search when clicked.
 */
final class SearchFragmentClickListener implements View.OnClickListener {

    /**
     * Instance of {@link SearchFragment}.
     */
    private final WeakReference<SearchFragment> fragmentRef;

    /** The context. */
    private Context context;
    
    /**
     * Instantiates {@code SearchFragmentClickListener}.
     */
    public SearchFragmentClickListener(SearchFragment searchFragment, Context context) {
        fragmentRef = new WeakReference<SearchFragment>(searchFragment);
        this.context = context;
    }

    /** {@inheritDoc} */
    @Override
    public final void onClick(View view) {
    	SearchFragment searchFragment = fragmentRef.get();
        if (searchFragment != null) {
        	SearchFragment.performSearch(searchFragment, context);
        }
    }
}
