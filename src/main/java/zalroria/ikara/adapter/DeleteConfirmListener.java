/*
 * Deletes a recording once the user confirms, first removing its row through the content provider
 * and then removing its vocal file.
 */
package zalroria.ikara.adapter;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.net.Uri;

import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Recording;

final class DeleteConfirmListener implements OnClickListener {
    final DeleteClickListener owner;
    private final Recording recording;

    DeleteConfirmListener(DeleteClickListener deleteClickListener, Recording recording) {
        this.owner = deleteClickListener;
        this.recording = recording;
    }

    public final void onClick(DialogInterface dialog, int item) {
        try {
            // The row URI is the recordings URI plus "/" and the local _id, so _id 7 addresses row
            // 7.
            Uri todo = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._id);

            // The file is removed only if this call returns normally; any exception skips the file
            // step, is printed and swallowed, and the dialog still closes.
            owner.owner.context.getContentResolver().delete(todo, null, null);
            AppUtils.deleteFile(recording.vocalUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
