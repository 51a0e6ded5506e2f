package zalroria.ikara.ui;

import android.widget.AbsListView;

/**
 * hasMore is true while a page load is running, which blocks duplicate loads. Example: 100 items,
 * 8 visible, first at 85 gives 92 <= 95, so a load starts.
 */
final class RecordingScrollListener implements AbsListView.OnScrollListener {

	final RecordingFragment fragment;
	private int scrollThreshold;

	RecordingScrollListener(RecordingFragment f) {
		fragment = f;
		scrollThreshold = 10;
	}

	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// loads the next page near the end of the list while the last page came back full
		if (!RecordingFragment.hasMore && totalItemCount - visibleItemCount <= scrollThreshold + firstVisibleItem) {
			if (RecordingFragment.pageSize == 20) {
				RecordingPageLoader recordingPageLoader = new RecordingPageLoader(fragment);
				recordingPageLoader.execute(new Integer[] { Integer.valueOf(RecordingFragment.pageOffset)});
			}
		}
	}

	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
