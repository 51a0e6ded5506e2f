/*
 * Starts the upload of a recording's vocal file, and as an Observable exposes setChanged through
 * markChanged.
 */
package zalroria.ikara.common;

import android.content.Context;

import java.util.Observable;

import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

public class IkaraUploader extends Observable {
	String originalDir = "recordings/or";

	private Recording recording;
	private Context context;
	public IkaraUploader(Context context){
		this.context = context;
	}
	

	public final void upload(Recording data) {
		recording = data;
		// Status 3 is set before the cast below, so the context must be a MainActivity.
		recording.status = 3;
		((MainActivity)context).setCurrentRecording(0L, data);

		
		UploadAsyncTask task = new UploadAsyncTask(context, this, data);

		task.execute(new String[] { data.vocalUrl });

	}

	public final void markChanged() {
		setChanged();
	}

}
