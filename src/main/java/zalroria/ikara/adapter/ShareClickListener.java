/*
 * Opens a RecordingContextDialog for one recording whenever the attached view is clicked, using
 * the owning adapter's context.
 */
package zalroria.ikara.adapter;

import android.view.View;
import android.view.View.OnClickListener;

import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.RecordingContextDialog;

final class ShareClickListener implements OnClickListener {
    final TopRecordingsAdapter owner;
    private final Recording recording;

    ShareClickListener(TopRecordingsAdapter owner, Recording recording) {
        this.owner = owner;

        this.recording = recording;
    }

    public final void onClick(View v) {
        // A new dialog is built on every click, so each click shows its own instance for the
        // recording bound at construction.
        RecordingContextDialog recordingContextDialog = new RecordingContextDialog(owner.context, recording);
        recordingContextDialog.show();

    }
}
