/*
 * Listens for the end of a Realtime Database write and, when it ends with no error, shows a fixed
 * success toast in the given fragment's context; on an error nothing is shown.
 */
package zalroria.ikara.ui;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import zalroria.ikara.common.Utils;

class UploadCompletionListener implements DatabaseReference.CompletionListener{
    final ImageFragment fragment;

    UploadCompletionListener(ImageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
        if(databaseError == null) {
            Utils.showToast(fragment.context, "Gửi ảnh lên server thành công");
        }
    }
}
