/*
 * Handles the fetched recording when a duet is requested. A recording whose language mentions
 * yokara is handed to the com.yokara.simple app, or to that app's store page when it is not
 * installed; any other recording opens AskDuetActivity.
 */
package zalroria.ikara.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRecordingResponse;

class OnlineRecordingActivity$20 implements Callback<GetRecordingResponse> {

    final OnlineRecordingActivity activity;

    OnlineRecordingActivity$20(OnlineRecordingActivity onlinerecordingactivity) {
        activity = onlinerecordingactivity;
    }

    public final void onResponse(Response<GetRecordingResponse> response) {
        // A null body does nothing, so the user sees no reaction.
        if (response.body() == null) {
            return;
        }
        // Reduces to a non-null language containing "yokara" in any case; e.g. "Yokara_VN"
        // lowercases to "yokara_vn" and matches, while a null language goes to AskDuetActivity.
        if ((response.body().recording.language != null) && ((response.body().recording.language == null) || (response.body().recording.language.toLowerCase().contains("yokara".toLowerCase())))) {
            if (Utils.isAppInstalled(activity, "com.yokara.simple")) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // Targets a class named zalroria.ikara.ui.MainActivity inside the com.yokara.simple
                // package.
                ComponentName componentName = new ComponentName("com.yokara.simple", "zalroria.ikara.ui.MainActivity");
                // The recording is passed as JSON text, with "duet" as the title extra.
                intent.putExtra("android.intent.extra.TEXT", Utils.toJson(response.body().recording));
                intent.putExtra("android.intent.extra.TITLE", "duet");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.setFlags(270532608);
                intent.setComponent(componentName);
                activity.startActivity(intent);
            } else {
                Utils.openLink(activity, "market://details?id=com.yokara.simple");
            }
        } else {
            Intent intent = new Intent(activity, AskDuetActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("recording", response.body().recording);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Failures are ignored.
     */
    public final void onFailure(Throwable throwable) {
    }
}
