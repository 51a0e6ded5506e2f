/*
 * Label-value pair; toString returns the label, so views that render items through toString show
 * it.
 */
package zalroria.ikara.ui;

final class OptionItem {
	final LyricsEditorActivity activity;
	public String label;
	public int value;

	public OptionItem(LyricsEditorActivity activity,String s, Integer val) {
		this.activity = activity;
		label = s;
		value = val;
	}

	@Override
	public final String toString() {
		return label;
	}
}
