/*
 * Carries out a confirmed recording deletion: removes the recording's row through the app's
 * content provider, then deletes its vocal file.
 */
package zalroria.ikara.ui;

import android.content.DialogInterface;
import android.net.Uri;

import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Recording;

final class DeleteRecordingListener implements DialogInterface.OnClickListener {

	private final Recording recording;
	final RecordingMenuClickListener outer;
	private final MainActivity activity;

	DeleteRecordingListener(RecordingMenuClickListener o, Recording r, MainActivity a) {
		outer = o;
		recording = r;
		activity = a;
	}

	public void onClick(DialogInterface dialog, int which) {
		// The row URI is the recordings collection URI with the recording's _id appended after a
		// slash.
		Uri recordingUri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._id);
		activity.getContentResolver().delete(recordingUri, null, null);
		AppUtils.deleteFile(recording.vocalUrl);
	}
}
