/*
 * Clears the lyrics view's touched-word highlight, hiding its time label, and requests a redraw.
 */
package zalroria.ikara.ui;

final class ClearRunnable implements Runnable {

	final LyricsShowView view;

	ClearRunnable(LyricsShowView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		view.highlightLine = null;
		view.highlightWord = null;
		view.invalidate();
	}
}
