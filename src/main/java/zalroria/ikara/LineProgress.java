package zalroria.ikara;

import java.util.List;

import zalroria.ikara.serializable.Line;

/** Counts the lyric lines sung during a scored playback. */
public final class LineProgress {
	public int current;
	public int total;

	public LineProgress(List<Line> lines) {
		total = lines.size();
	}
}
