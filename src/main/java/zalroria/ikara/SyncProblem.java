package zalroria.ikara;

/**
 * First timing fault found in edited lyrics: a word without a start time, or a word that starts
 * before the word synced ahead of it (prevLineIndex, prevWordIndex).
 */
public final class SyncProblem {
	public static final int UNSYNCED = 0;
	public static final int WRONG_ORDER = 1;

	public int type;
	public int lineIndex;
	public int wordIndex;
	public int prevLineIndex;
	public int prevWordIndex;
}
