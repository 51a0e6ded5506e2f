/*
 * Starts the upload of a recording by marking it with status 3, making it MainActivity's current
 * recording and running RecordingUploadTask with its vocal URL. markChanged lets code outside the
 * class set the Observable changed flag, which the protected setChanged otherwise prevents.
 */
package zalroria.ikara.common;

import android.content.Context;

import java.util.Observable;

import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

public final class RecordingUploader extends Observable {

	private Context context;
    private Recording recording;
    String recordingsDir = "recordings/"+ "or";

    public RecordingUploader(Context cont) {
        context = cont;
    }

    public final void uploadRecording(final Recording recording) {

        this.recording = recording;

        // Status is set before the task starts, and the cast that follows needs the constructor's
        // Context to be a MainActivity.
        this.recording.status = 3;
        ((MainActivity)context).setCurrentRecording(0L, recording);
        RecordingUploadTask uploadTask = new RecordingUploadTask(this.context, this, recording);

        uploadTask.execute(new String[] { recording.vocalUrl });

    }

    public final void markChanged() {
        this.setChanged();
    }
}
