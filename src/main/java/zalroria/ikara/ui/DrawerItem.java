package zalroria.ikara.ui;

/**
 * One row of the navigation drawer: a group header (title string only) or an item (name string and
 * icon drawable).
 */
public final class DrawerItem {
	private Integer title;
	private int itemName;
	private int imgResId;

	public DrawerItem(int title) {
		this.title = title;
	}

	public DrawerItem(int itemName, int imgResId) {
		this.itemName = itemName;
		this.imgResId = imgResId;
	}

	public boolean isSpinner() {
		return false;
	}

	public Integer getTitle() {
		return title;
	}

	public int getItemName() {
		return itemName;
	}

	public int getImgResId() {
		return imgResId;
	}
}
