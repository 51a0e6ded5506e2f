package zalroria.ikara.common;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes through and reports the running byte total after each call. listener must not be
 * null.
 */
public final class CountingOutputStream extends OutputStream {

	private final OutputStream out;
	private long bytesWritten = 0;
	private final ProgressReporter listener;

	public CountingOutputStream(final OutputStream out, final ProgressReporter listener) {
		super();
		this.out = out;
		this.listener = listener;
	}

	public final void write(final int paramInt) throws IOException {
		out.write(paramInt);
		// Counted after the write returns, so bytes from a write that threw are never reported.
		bytesWritten += 1;
		listener.report(bytesWritten);
	}

	public final void write(final byte[] paramArrayOfByte) throws IOException {
		out.write(paramArrayOfByte);
		bytesWritten += paramArrayOfByte.length;
		listener.report(bytesWritten);
	}

	/**
	 * Adds the length argument, not the array size: write(buf, 0, 300) on a 1024-byte buffer adds
	 * 300.
	 */
	public final void write(final byte[] paramArrayOfByte, final int paramInt1, final int paramInt2)
			throws IOException {
		out.write(paramArrayOfByte, paramInt1, paramInt2);
		bytesWritten += paramInt2;
		listener.report(bytesWritten);
	}

	/**
	 * flush and close are passed through without a report.
	 */
	public final void flush() throws IOException {
		out.flush();
	}

	public final void close() throws IOException {
		out.close();
	}
}
