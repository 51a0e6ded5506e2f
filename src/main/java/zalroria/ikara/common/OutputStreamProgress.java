/*
 * Output stream decorator that forwards every write to the wrapped stream and then reports the
 * running byte total to the listener. Flush and close pass straight through.
 */
package zalroria.ikara.common;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamProgress extends OutputStream {

	private final OutputStream out;
	private final BasicWriteListener listener;
	/**
	 * Total since construction; long keeps large uploads from overflowing.
	 */
	private long bytesWritten = 0;

	public OutputStreamProgress(OutputStream out, BasicWriteListener listener) {
		this.out = out;
		this.listener = listener;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		bytesWritten++;
		listener.onBytesWritten(bytesWritten);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		out.write(buffer);
		// Counted only after the underlying write returns, so a failed write reports nothing and
		// leaves the total unchanged.
		bytesWritten += buffer.length;
		listener.onBytesWritten(bytesWritten);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
		bytesWritten += length;
		listener.onBytesWritten(bytesWritten);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
