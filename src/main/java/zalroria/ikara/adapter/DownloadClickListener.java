/*
 * Starts a download of a recording's vocal track when a row's download button is tapped, handing
 * the recording to a new DownloadDialogHelper bound to the adapter's context.
 */
package zalroria.ikara.adapter;

import android.view.View;
import android.view.View.OnClickListener;

import zalroria.ikara.common.DownloadDialogHelper;
import zalroria.ikara.serializable.Recording;

final class DownloadClickListener implements OnClickListener {
    final TopRecordingsAdapter owner;

    private final Recording recording;

    DownloadClickListener(TopRecordingsAdapter owner, Recording recording) {
        this.owner = owner;

        this.recording = recording;
    }

    public final void onClick(View v) {
        DownloadDialogHelper downloadDialog = new DownloadDialogHelper(owner.context);
        // Asks for the mp3 format and passes an empty second argument.
        downloadDialog.downloadVocal(recording, "", "mp3");
    }
}
