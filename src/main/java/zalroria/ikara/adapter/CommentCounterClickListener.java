/*
 * Opens the same comment page as CommentClickListener, but is attached to a row's comment counter
 * text rather than its button. onClick builds the address from recordingId and the device UUID,
 * places it in the "url" extra and starts IkaraWebActivity.
 */
package zalroria.ikara.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.IkaraWebActivity;

final class CommentCounterClickListener implements OnClickListener {
    final TopRecordingsAdapter owner;

    private final Recording recording;

    CommentCounterClickListener(TopRecordingsAdapter owner, Recording recording) {
        this.owner = owner;

        this.recording = recording;
    }

    public final void onClick(View v) {
        Intent intent = new Intent(owner.context, IkaraWebActivity.class);
        Bundle mBundle = new Bundle();
        // The address depends only on the recording and the device, so both comment listeners of a
        // row open the same page.
        mBundle.putString("url", "http://www.singalong.example/comment.jsp?id=" + recording.recordingId + "&userId=" + AppUtils.getDeviceUuid(owner.context));
        intent.putExtras(mBundle);
        owner.context.startActivity(intent);
    }
}
