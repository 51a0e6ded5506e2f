/*
 * Asks for confirmation before a recording is deleted. onClick shows an AlertDialog with the
 * confirmDeleting message and wires yes to DeleteConfirmListener, which performs the deletion, and
 * no to DeleteCancelListener.
 */
package zalroria.ikara.adapter;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;

final class DeleteClickListener implements OnClickListener {
    final TopRecordingsAdapter owner;
    private final Recording recording;
    
    DeleteClickListener(TopRecordingsAdapter owner, Recording recording) {
        this.owner = owner;
        this.recording = recording;
    }

    public final void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
        builder.setMessage(R.string.confirmDeleting);
        // Nothing is removed until the user taps yes, and the recording captured here is the one
        // deleted.
        builder.setPositiveButton(R.string.yes, new DeleteConfirmListener(this, recording));
        builder.setNegativeButton(R.string.no, new DeleteCancelListener(this));
        builder.show();
    }
}
