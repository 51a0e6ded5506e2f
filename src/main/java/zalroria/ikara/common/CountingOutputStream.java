/*
 * Wraps an OutputStream and, after each write succeeds, passes the running total of bytes written
 * so far to a ProgressReporter. Flush and close pass straight through to the wrapped stream.
 */
package zalroria.ikara.common;

import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {

	private final OutputStream out;
	/**
	 * Never reset, so one instance counts one whole transfer.
	 */
	private long bytesWritten = 0;
	private final ProgressReporter listener;

	public CountingOutputStream(final OutputStream out, final ProgressReporter listener) {
		super();
		this.out = out;
		this.listener = listener;
	}

	public final void write(final int b) throws IOException {
		out.write(b);
		bytesWritten += 1;
		// Reported only after the delegate write returns, so a write that throws is not counted.
		listener.report(bytesWritten);
	}

	public final void write(final byte[] buffer) throws IOException {
		out.write(buffer);
		bytesWritten += buffer.length;
		listener.report(bytesWritten);
	}

	public final void write(final byte[] buffer, final int offset, final int length)
			throws IOException {
		out.write(buffer, offset, length);
		// Adds length rather than buffer.length, so writing 100 bytes from offset 20 of a
		// 1024-byte buffer adds 100.
		bytesWritten += length;
		listener.report(bytesWritten);
	}

	public final void flush() throws IOException {
		out.flush();
	}

	public final void close() throws IOException {
		out.close();
	}
}
