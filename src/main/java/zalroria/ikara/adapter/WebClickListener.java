/*
 * Opens a recording's web page when a row's web button is tapped, starting IkaraWebActivity with
 * the page address in the "url" extra.
 */
package zalroria.ikara.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import zalroria.ikara.common.AppUtils;
import zalroria.ikara.ui.IkaraWebActivity;

final class WebClickListener implements OnClickListener {
    final TopRecordingsAdapter owner;

    /**
     * An index into owner.recordings that is read at click time rather than when the listener was
     * made.
     */
    private final int position;

    WebClickListener(TopRecordingsAdapter owner, int position) {
        this.owner = owner;

        this.position = position;
    }

    public final void onClick(View v) {
        Intent intent = new Intent(owner.context, IkaraWebActivity.class);
        Bundle mBundle = new Bundle();
        // position must still be within owner.recordings when clicked; the query uses the
        // recordingId found there and the device UUID as userId.
        mBundle.putString("url", "http://www.singalong.example/recording.jsp?id=" + owner.recordings.get(position).recordingId + "&userId=" + AppUtils.getDeviceUuid(owner.context));
        intent.putExtras(mBundle);
        owner.context.startActivity(intent);
    }
}
