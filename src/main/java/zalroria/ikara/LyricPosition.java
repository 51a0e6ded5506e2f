/*
 * Identifies a word by line and word index, and can step back one word across line boundaries.
 */
package zalroria.ikara;

import zalroria.ikara.serializable.Lyrics;

import java.util.Objects;

public final class LyricPosition {
    public Integer lineIndex;
    public Integer wordIndex;

    public LyricPosition(int lineIndex, int wordIndex) {
        this.lineIndex = lineIndex;
        this.wordIndex = wordIndex;
    }

    @Override
    public boolean equals(Object o) {
        final LyricPosition lp = (LyricPosition) o;
        return Objects.equals(lineIndex, lp.lineIndex) && Objects.equals(wordIndex, lp.wordIndex);
    }

    /**
     * Moves to the previous word, or at word 0 to the last word of the previous line. Returns null
     * when no earlier line exists.
     */
    public LyricPosition previousPosition(Lyrics l) {
        LyricPosition p;
        p = null;
        try {
            p = wordIndex > 0 ? new LyricPosition(lineIndex, wordIndex - 1) : new LyricPosition(lineIndex - 1, l.lines.get(lineIndex - 1).words.size() - 1);
        } catch (Exception e) {
            //canot find
        }
        return p;
    }
}
