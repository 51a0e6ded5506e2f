package zalroria.ikara.ui;

/**
 * Told which word of the lyrics the user held a finger on (LongPressRunnable), so playback can
 * move to it.
 */
public interface WordSelectionListener {
	void seekToTouch(int lineIndex, int wordIndex);
}
