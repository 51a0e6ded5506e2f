/*
 * Loads the next page of top recordings as the list nears its end. It reads
 * TopRecordingsFragment's static loading flag, page sizes, selected tab and page index, and starts
 * LoadMoreRecordingsTask with the current index.
 */
package zalroria.ikara.ui;

import android.widget.AbsListView;

final class RecordingsScrollListener implements AbsListView.OnScrollListener {
  final TopRecordingsFragment owner;

  private RecordingsScrollListener(TopRecordingsFragment owner) {
    this.owner = owner;
    this.threshold = 10;
  }

  RecordingsScrollListener(TopRecordingsFragment owner, byte b) {
    this(owner);
  }

  private int threshold;

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount) {
    if (!TopRecordingsFragment.loading) {
      // Fires when at most 10 rows remain below the visible ones: 40 rows with 6 visible from row
      // 25 leave 9.
      if (totalItemCount - visibleItemCount <= threshold + firstVisibleItem) {
        // Only when the selected tab's last page held 20 items.
        if (TopRecordingsFragment.pageSizes.get(TopRecordingsFragment.selectedTab).intValue() == 20) {
          new LoadMoreRecordingsTask(owner, (byte) 0)
              .execute(new Integer[] { TopRecordingsFragment.pageIndex });
        }
      }
    }
  }

}
