package zalroria.ikara.common;

import java.io.IOException;
import java.io.OutputStream;

public final class ProgressEntity extends org.apache.a.g.a.j {

	private ProgressReporter listener;
	private CountingOutputStream countingStream;

	/**
	 * Wraps the stream passed to a() in a CountingOutputStream, so every byte the parent writes is
	 * reported to listener.
	 */
	@Override
	public final void a(final OutputStream outstream) throws IOException {
		countingStream = new CountingOutputStream(outstream, listener);
		super.a(countingStream);
	}

	/**
	 * listener must not be null, because CountingOutputStream reports to it on every write.
	 */
	public ProgressEntity(final org.apache.a.g.a.e httpentity, ProgressReporter listener) {
		super(httpentity, (byte) 0);
		this.listener = listener;
	}

}
