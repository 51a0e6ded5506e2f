package zalroria.ikara.ui;

import android.content.Context;
import android.widget.AbsListView;

import java.lang.ref.WeakReference;

/**
 * Loads the next page of recordings when the list is scrolled near its end.
 */
final class SearchRecordingsScrollListener implements AbsListView.OnScrollListener {

	/** The threshold. */
	private int threshold = 10;

	/**
	 * Instance of {@link SearchRecordingsFragment}.
	 */
	private final WeakReference<SearchRecordingsFragment> fragmentRef;

	/** The context. */
	private Context context;
	
	/**
	 * Instantiates {@code SearchRecordingsScrollListener}.
	 */
	public SearchRecordingsScrollListener(SearchRecordingsFragment searchFragment, Context context) {
		// The weak reference keeps this listener from holding the fragment alive.
		fragmentRef = new WeakReference<SearchRecordingsFragment>(searchFragment);
		this.context = context;
	}

	/** {@inheritDoc} */
	@Override
	public final void onScroll(AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		SearchRecordingsFragment searchFragment = this.fragmentRef.get();
		if (searchFragment == null)
			return;
		// firstLoad is true from SearchRecordingsTask.onPreExecute until onPostExecute, so no
		// overlapping fetch is started.
		boolean busy = SearchRecordingsFragment.firstLoad;
		if (busy) {
			return;
		}
		// Fetches when the end is within threshold rows. For example, 60 items with 10 visible and
		// first row 40 gives 50 <= 50.
		if (totalItemCount - visibleItemCount <= firstVisibleItem + threshold) {
			// only fetch more while the last page came back full
			if (SearchRecordingsFragment.resultCount == 20) {
				new SearchRecordingsTask(searchFragment, context)
						.execute(SearchRecordingsFragment.page);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
