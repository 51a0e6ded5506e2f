package zalroria.ikara.common;

/**
 * Marks when a piece of work began; made at the start of the work it times.
 */
public final class TimeMeasure {
	private final long startTime;

	public TimeMeasure() {
		startTime = System.currentTimeMillis();
	}
}
