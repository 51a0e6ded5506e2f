package zalroria.ikara.ui;

/** Loads the next page of the selected top-recording tab when the list nears its end. */
final class LoadMoreRecordingsTask extends TopRecordingsTask {
	LoadMoreRecordingsTask(TopRecordingsFragment fragment, byte b) {
		super(fragment, b);
	}

	@Override
	int[] tabs() {
		return new int[] { TopRecordingsFragment.selectedTab };
	}
}
