package zalroria.ikara.common;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Forwards every write and reports the running byte total after each one. The listener must be
 * non-null.
 */
public class OutputStreamProgress extends OutputStream {

	private final OutputStream out;
	private final BasicWriteListener l;
	private long bytesWritten = 0;

	public OutputStreamProgress(OutputStream out, BasicWriteListener l) {
		this.out = out;
		this.l = l;
	}

	@Override
	public void write(int arg0) throws IOException {
		// Counting happens only after the underlying write returns, so a write that throws is not
		// counted.
		out.write(arg0);
		bytesWritten++;
		l.onBytesWritten(bytesWritten);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		out.write(buffer);
		bytesWritten += buffer.length;
		l.onBytesWritten(bytesWritten);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
		bytesWritten += length;
		l.onBytesWritten(bytesWritten);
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
