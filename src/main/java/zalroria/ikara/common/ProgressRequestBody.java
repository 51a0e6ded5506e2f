package zalroria.ikara.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Request body of a file upload that tells its UploadCallbacks the percentage sent so far.
 */
public class ProgressRequestBody extends RequestBody {
	private static final int DEFAULT_BUFFER_SIZE = 2048;

	private File file;
	private UploadCallbacks listener;

	public interface UploadCallbacks {
		void updateProgress(int percentage);
	}

	public ProgressRequestBody(final File file, final UploadCallbacks listener) {
		this.file = file;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		return MediaType.parse("application/octet-stream");
	}

	@Override
	public long contentLength() throws IOException {
		return file.length();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		long fileLength = file.length();
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		FileInputStream in = new FileInputStream(file);
		long uploaded = 0;
		try {
			int read;
			while ((read = in.read(buffer)) != -1) {
				uploaded += read;
				sink.write(buffer, 0, read);
				listener.updateProgress((int) (100 * uploaded / Math.max(fileLength, 1)));
			}
		} finally {
			in.close();
		}
	}
}
