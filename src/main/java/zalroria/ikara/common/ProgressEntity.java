package zalroria.ikara.common;

import java.io.IOException;
import java.io.OutputStream;

public final class ProgressEntity extends org.apache.http.entity.mime.MultipartEntity {

	private ProgressReporter listener;
	private CountingOutputStream countingStream;

	/**
	 * Wraps the stream passed to writeTo() in a CountingOutputStream, so every byte the parent writes is
	 * reported to listener.
	 */
	@Override
	public final void writeTo(final OutputStream outstream) throws IOException {
		countingStream = new CountingOutputStream(outstream, listener);
		super.writeTo(countingStream);
	}

	/**
	 * listener must not be null, because CountingOutputStream reports to it on every write.
	 */
	public ProgressEntity(final org.apache.http.entity.mime.HttpMultipartMode httpentity, ProgressReporter listener) {
		super(httpentity);
		this.listener = listener;
	}

}
