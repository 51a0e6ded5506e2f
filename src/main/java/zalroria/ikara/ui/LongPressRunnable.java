/*
 * If a word is highlighted, passes its line and word to the view's grandparent; the cast fails
 * unless that grandparent implements WordSelectionListener.
 */
package zalroria.ikara.ui;

final class LongPressRunnable implements Runnable {

	final LyricsShowView view;

	LongPressRunnable(LyricsShowView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		if (view.highlightLine != null && view.highlightWord != null) {
			((WordSelectionListener) view.getParent().getParent()).seekToTouch(view.highlightLine, view.highlightWord);
		}
	}
}
