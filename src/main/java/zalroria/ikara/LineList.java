/*
 * Holds lyric lines sorted by start time and creates cursors over them. The constructor sorts the
 * caller's list in place, so that list itself is reordered.
 */
package zalroria.ikara;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zalroria.ikara.serializable.Line;
import zalroria.ikara.serializable.Word;

public final class LineList {
    ArrayList<Line> lines;

    public LineList(ArrayList<Line> lines) {
        this.lines = lines;

        Collections.sort(lines, new Comparator<Line>() {
            public int compare(final Line object1, final Line object2) {
                // Equal starts compare as 0, and Collections.sort is stable, so such lines keep
                // their original order.
                return object1.start == object2.start ? 0 : object1.start < object2.start ? -1 : 1;
            }
        });
    }

    /**
     * Builds new Line and Word objects with the same timings, so changing a copy's timing fields
     * leaves the originals intact. Text strings and render options are shared by reference.
     */
    static ArrayList<Line> copyLines(List<Line> inLines) {
        ArrayList<Line> outLines = new ArrayList<Line>();
        for (int i = 0; i < inLines.size(); i++) {
            Line l = new Line();
            l.start = inLines.get(i).start;
            l.end = inLines.get(i).end;
            l.line = copyWords(inLines.get(i).line, inLines.get(i).renderOptions);
            l.renderOptions = inLines.get(i).renderOptions;
            outLines.add(l);
        }
        return outLines;
    }

    private static ArrayList<Word> copyWords(ArrayList<Word> inWords, RenderOptions parentRenderOpts) {
        ArrayList<Word> w = new ArrayList<Word>();
        for (int i = 0; i < inWords.size(); i++) {
            Word w2 = new Word();
            w2.start = inWords.get(i).start;
            w2.text = inWords.get(i).text;
            w2.end = inWords.get(i).end;
            // A word without its own options inherits its line's options, so a copied word carries
            // a value whenever its line has one.
            w2.renderOptions = inWords.get(i).renderOptions != null ? inWords.get(i).renderOptions : parentRenderOpts;
            w.add(w2);
        }
        return w;
    }


    final LineCursor newCursor(Timeline timeline, int allowedViewers) {
        return new LineCursor(this, timeline, allowedViewers);
    }
}
