/*
 * Multipart HTTP entity that reports upload progress: each writeTo wraps the destination in an
 * OutputStreamProgress, so the listener gets running byte counts as the body is written.
 */
package zalroria.ikara.common;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class MultipartEntityWithProgressBar extends MultipartEntity {

	private OutputStreamProgress progressStream;
	private BasicWriteListener writeListener;

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// A new wrapper per call restarts the count at zero for every write of the entity.
		this.progressStream = new OutputStreamProgress(out, writeListener);
		super.writeTo(progressStream);
	}

	 public MultipartEntityWithProgressBar(final HttpMultipartMode mode, final BasicWriteListener writeListener) {
	        super(mode);
	        this.writeListener = writeListener;
	    }
}
