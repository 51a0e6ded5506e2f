/*
 * Works as a relay with no layout: it reads a url extra, decides where it points, starts the
 * matching screen or external app, and finishes. Urls with host recording, user or privatechat
 * carry a JSON payload in the parameters query parameter, which Server.gson parses. When
 * MainActivity.instance exists, the target opens directly; otherwise MainActivity starts with a
 * type and payload extra. Other urls go to the app store, to a separate installed app, or to
 * IkaraWebActivity, and any exception is printed before the activity finishes.
 */
package zalroria.ikara.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.User;

public class StatPendingActivity extends Activity {
    String url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                url = b.getString("url");
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();
                    String parameters = uri.getQueryParameter("parameters");
                    // The host is checked before the substring tests, so a url with host user
                    // takes the user branch even if it contains market. A null host makes
                    // compareTo throw, and the catch turns that into finish.
                    if ("recording".compareTo(host) == 0) {
                        Recording recording = Server.gson.fromJson(parameters, Recording.class);
                        if (MainActivity.instance != null) {
                            // Before the screen opens, the audio-video player is disabled,
                            // openedFromPush is set and the recording starts playing.
                            MainActivity.ikaraPlayer.audioVideoPlayer.enabled = false;
                            MainActivity.openedFromPush = true;
                            MainActivity.ikaraPlayer.playOnlineRecording(recording);
                            Intent intent = new Intent(this, OnlineRecordingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Launched from MainActivity.instance with request code 91, so the
                            // result returns to MainActivity, not to this finishing activity.
                            MainActivity.instance.startActivityForResult(intent, 91);
                            finish();
                        } else {
                            Intent intent = new Intent(this, MainActivity.class);
                            Bundle startBundle = new Bundle();
                            // With no running MainActivity, the type string and the serialized
                            // payload are handed to MainActivity as extras.
                            startBundle.putString("type", "recording");
                            startBundle.putSerializable("recording", recording);
                            intent.putExtras(startBundle);
                            startActivity(intent);
                            finish();
                        }
                    } else if ("user".compareTo(host) == 0) {
                        User user = Server.gson.fromJson(parameters, User.class);
                        if (MainActivity.instance != null) {
                            Intent intent = new Intent(this, UserActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle b2 = new Bundle();
                            b2.putSerializable("user", user);
                            intent.putExtras(b2);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(this, MainActivity.class);
                            Bundle startBundle = new Bundle();
                            startBundle.putString("type", "user");
                            startBundle.putSerializable("user", user);
                            intent.putExtras(startBundle);
                            startActivity(intent);
                            finish();
                        }
                    } else if ("privatechat".compareTo(host) == 0) {
                        User user = Server.gson.fromJson(parameters, User.class);
                        if (MainActivity.instance != null) {
                            Intent intent = new Intent(this, ChatPrivateAcitivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle b2 = new Bundle();
                            b2.putSerializable("user", user);
                            intent.putExtras(b2);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(this, MainActivity.class);
                            Bundle startBundle = new Bundle();
                            startBundle.putString("type", "privatechat");
                            startBundle.putSerializable("user", user);
                            intent.putExtras(startBundle);
                            startActivity(intent);
                            finish();
                        }
                    } else if (url.contains("market")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else if (url.contains("yokara")) {
                        // If the package is installed but has no launch intent, its store details
                        // page opens instead; if it is not installed, Utils.openLink receives the
                        // package name.
                        if (Utils.isAppInstalled(this, "com.yokara.simple")) {
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.yokara.simple");
                            if (launchIntent == null) {
                                launchIntent = new Intent(Intent.ACTION_VIEW);
                                launchIntent.setData(Uri.parse("market://details?id=com.yokara.simple"));
                            }
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(launchIntent);
                        } else {
                            Utils.openLink(this, "com.yokara.simple");
                        }
                        finish();
                    } else {
                        Intent intent = new Intent(this, IkaraWebActivity.class);
                        Bundle b2 = new Bundle();
                        b2.putString("url", url);
                        b2.putBoolean("shop", true);
                        // isHideMore is false only for urls containing the store host string; shop
                        // is always true here.
                        if (url.contains("karaokestore.example")) {
                            b2.putBoolean("isHideMore", false);
                        } else {
                            b2.putBoolean("isHideMore", true);
                        }

                        intent.putExtras(b2);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, from a malformed JSON payload to an activity that cannot be started,
            // ends the relay instead of leaving it open.
            e.printStackTrace();
            finish();
        }
    }
}
