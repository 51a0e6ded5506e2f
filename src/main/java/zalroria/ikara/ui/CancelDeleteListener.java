/*
 * Handles the No button of the delete-recording confirmation; its empty body leaves the recording
 * untouched.
 */
package zalroria.ikara.ui;

import android.content.DialogInterface;

final class CancelDeleteListener implements DialogInterface.OnClickListener {

	final RecordingMenuClickListener outer;

	CancelDeleteListener(RecordingMenuClickListener o) {
		outer = o;
	}

	public void onClick(DialogInterface dialog, int which) {
		
	}
}
