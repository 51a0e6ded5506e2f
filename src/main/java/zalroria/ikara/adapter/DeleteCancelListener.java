/*
 * Handles the "no" button of the delete confirmation dialog by doing nothing, so the recording is
 * kept and the dialog just closes.
 */
package zalroria.ikara.adapter;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class DeleteCancelListener implements OnClickListener {
    final DeleteClickListener owner;

    DeleteCancelListener(DeleteClickListener deleteClickListener) {
        this.owner = deleteClickListener;
    }

    public final void onClick(DialogInterface dialog, int item) {
        // Do nothing
    }
}
