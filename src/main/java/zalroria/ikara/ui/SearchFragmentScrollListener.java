package zalroria.ikara.ui;

import android.content.Context;
import android.widget.AbsListView;

import java.lang.ref.WeakReference;

/**
 * Loads the next page of songs when the list is scrolled near its end.
 */
final class SearchFragmentScrollListener implements AbsListView.OnScrollListener {

	/** The threshold. */
	private int threshold = 10;

	/**
	 * Instance of {@link SearchFragment}.
	 */
	private final WeakReference<SearchFragment> fragmentRef;

	/** The context. */
	private Context context;
	
	/**
	 * Instantiates {@code SearchFragmentScrollListener}.
	 */
	public SearchFragmentScrollListener(SearchFragment searchFragment, Context context) {
		// The weak reference keeps this listener from holding the fragment alive.
		fragmentRef = new WeakReference<SearchFragment>(searchFragment);
		this.context = context;
	}

	/** {@inheritDoc} */
	@Override
	public final void onScroll(AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		SearchFragment searchFragment = this.fragmentRef.get();
		if (searchFragment == null)
			return;
		// firstLoad is true from SearchSongsTask.onPreExecute until onPostExecute, so no second
		// fetch starts while one is running.
		boolean busy = SearchFragment.firstLoad;
		if (busy) {
			return;
		}
		// Fetches when the end is within threshold rows. For example, 100 items with 8 visible and
		// first row 82 gives 92 <= 92.
		if (totalItemCount - visibleItemCount <= firstVisibleItem + threshold) {
			// only fetch more while the last page came back full
			if (SearchFragment.resultCount == 20) {
				new SearchSongsTask(searchFragment, context)
						.execute(SearchFragment.page);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
