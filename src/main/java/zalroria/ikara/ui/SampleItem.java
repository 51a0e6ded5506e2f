package zalroria.ikara.ui;

/**
 * The final class {@code SampleItem}.
 * 
 */
final class SampleItem {

	/**
	 * Instance of {@link SampleListFragment}.
	 */
	final SampleListFragment fragment;

	/** The title. */
	public String title;

	/** The icon res id. */
	public int iconResId;

	/**
	 * Instantiates a new sample item.
	 *
	 * @param sampleListFragment
	 *            the sample list fragment
	 * @param title
	 *            the title
	 */
	public SampleItem(SampleListFragment sampleListFragment, String title) {
		this.fragment = sampleListFragment;
		this.title = title;
		// Every item starts with the same search icon. iconResId is public, so callers can replace
		// it.
		this.iconResId = android.R.drawable.ic_menu_search;
	}
}
