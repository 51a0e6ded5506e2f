/*
 * Callback for an add-friend request that ignores both the response and any failure; the activity
 * reference it keeps is never read.
 */
package zalroria.ikara.ui;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.serializable.AddFriendResponse;

class OnlineRecordingActivity$22 implements Callback<AddFriendResponse> {

    final OnlineRecordingActivity activity;

    OnlineRecordingActivity$22(OnlineRecordingActivity onlinerecordingactivity) {
        activity = onlinerecordingactivity;
    }

    public final void onResponse(Response<AddFriendResponse> response) {
    }

    public final void onFailure(Throwable throwable) {
    }
}
