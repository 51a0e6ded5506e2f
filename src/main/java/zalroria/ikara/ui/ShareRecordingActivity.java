/*
 * Shows a full-screen set of share options for a Recording passed in the "currentRecording" extra.
 * onCreate fills in the song name, plus the signed-in user's nickname and circular avatar from the
 * shared MainActivity.currentUser, which may be null. It also wires every row, button and the post
 * image to onClick. onClick sends onlineRecordingUrl through the chosen channel: a PendingRequest
 * to MainActivity.sharePendingRequest, an SMS, email or plain-text send intent, an explicit intent
 * to one app's share activity, or the clipboard. Unlike ShareDialog, this screen stays open after
 * sharing; only the close row and button finish it.
 */
package zalroria.ikara.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.PendingRequest;
import zalroria.ikara.serializable.Recording;

public class ShareRecordingActivity extends AppCompatActivity implements android.view.View.OnClickListener {


    /**
     * Set once in onCreate and read by every onClick case.
     */
    Recording recording;
    TextView songNameView;
    TextView userNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_recording_view);
        // getExtras() is non-null only when the intent carries extras. The launch must supply
        // "currentRecording", since recording.song is used right after.
        Bundle extras = getIntent().getExtras();
        recording = (Recording) extras.getSerializable("currentRecording");
        LinearLayout lnCloseShare = (LinearLayout) findViewById(R.id.lnCloseShare);
        Button btnCloseShare = (Button) findViewById(R.id.btnCloseShare);
        songNameView = (TextView) findViewById(R.id.txtShareSongName);
        userNameView = (TextView) findViewById(R.id.txtShareNickname);
        songNameView.setText(recording.song.songName);


        // Without a signed-in user, the nickname line is set to GONE, so it takes no space in the
        // layout.
        if (MainActivity.currentUser != null) {
            this.userNameView.setText(String.format(getResources().getString(R.string.share_nickname),
                    MainActivity.currentUser.name));
        } else {
            this.userNameView.setVisibility(View.GONE);
        }

        LinearLayout lnShareSMS = (LinearLayout) this.findViewById(R.id.lnShareSMS);
        LinearLayout lnShareMessenger = (LinearLayout) this.findViewById(R.id.lnShareMessenger);
        LinearLayout lnShareEmail = (LinearLayout) this.findViewById(R.id.lnShareEmail);
        LinearLayout lnShareNative = (LinearLayout) this.findViewById(R.id.lnShareNative);
        LinearLayout lnCopyLink = (LinearLayout) this.findViewById(R.id.lnCopyLink);

        Button btnShareSMS = (Button) this.findViewById(R.id.btnShareSMS);
        Button btnShareMessenger = (Button) this.findViewById(R.id.btnShareMessenger);
        Button btnShareEmail = (Button) this.findViewById(R.id.btnShareEmail);
        Button btnShareNative = (Button) this.findViewById(R.id.btnShareNative);
        Button btnCopyLink = (Button) this.findViewById(R.id.btnCopyLink);
        LinearLayout lnShareZalo = (LinearLayout) this.findViewById(R.id.lnShareZalo);
        Button btnShareZalo = (Button) this.findViewById(R.id.btnShareZalo);

        ImageView loginButton = (ImageView) findViewById(R.id.loginButton);
        // The post image shows one drawable when the user has a facebookId and another otherwise;
        // it gets the click listener in both states.
        if (MainActivity.currentUser!=null && MainActivity.currentUser.facebookId!=null) {
            loginButton.setBackgroundResource(R.drawable.wp);
        } else {
            loginButton.setBackgroundResource(R.drawable.wpbigdark);
        }
        loginButton.setOnClickListener(this);

        lnShareSMS.setOnClickListener(this);
        lnShareMessenger.setOnClickListener(this);
        lnShareEmail.setOnClickListener(this);
        lnShareNative.setOnClickListener(this);
        lnCopyLink.setOnClickListener(this);

        btnShareSMS.setOnClickListener(this);
        btnShareMessenger.setOnClickListener(this);
        btnShareEmail.setOnClickListener(this);
        btnShareNative.setOnClickListener(this);
        btnCopyLink.setOnClickListener(this);
        lnCloseShare.setOnClickListener(this);
        btnCloseShare.setOnClickListener(this);
        lnShareZalo.setOnClickListener(this);
        btnShareZalo.setOnClickListener(this);

        ImageView avatar = (ImageView) this.findViewById(R.id.imageView);
        // When no one is signed in, null is passed to load(), so Picasso starts no request and
        // leaves the default_avatar placeholder. The circle crop applies only to a loaded image.
        Picasso.with(this)
                .load(MainActivity.currentUser != null ? MainActivity.currentUser.profileImageLink : null)
                .transform(new CropCircleTransformation())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.default_avatar)
                .into(avatar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.loginButton:
                // Unlike ShareDialog, the description is taken straight from recording.message
                // with no fallback string.
                PendingRequest newPendingRequest = new PendingRequest();
                newPendingRequest.link = this.recording.onlineRecordingUrl;
                newPendingRequest.caption = this.recording.song.songName;
                newPendingRequest.description = this.recording.message;
                MainActivity.sharePendingRequest(this, newPendingRequest, "WALLPOST", null);
                break;
            case R.id.lnShareMessenger:
            case R.id.btnShareMessenger:
                // This builds the same request as the post case but sends it with the "MESSENGER"
                // type string.
                PendingRequest newPendingMessageRequest = new PendingRequest();
                newPendingMessageRequest.link = this.recording.onlineRecordingUrl;
                newPendingMessageRequest.caption = this.recording.song.songName;
                newPendingMessageRequest.description = this.recording.message;
                MainActivity.sharePendingRequest(this, newPendingMessageRequest, "MESSENGER", null);
                break;
            case R.id.lnCloseShare:
            case R.id.btnCloseShare:
                this.finish();
                break;
            case R.id.lnShareZalo:
            case R.id.btnShareZalo:
                // This uses the same explicit-component lookup as ShareDialog. If the package is
                // installed but its share activity is not listed, nothing is started and no toast
                // is shown.
                if (Utils.isAppInstalled(this, "com.zing.zalo")) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            this.recording.onlineRecordingUrl
                    );
                    PackageManager pm = this.getPackageManager();
                    List<ResolveInfo> appsList = pm.queryIntentActivities(
                            sendIntent, 0);
                    // Send directly to Zalo's share activity
                    for (ResolveInfo rInfo : appsList) {
                        if ("com.zing.zalo.ui.TempShareViaActivity"
                                .compareTo(rInfo.activityInfo.name) == 0) {
                            ActivityInfo activity = rInfo.activityInfo;
                            ComponentName name = new ComponentName(
                                    activity.applicationInfo.packageName, activity.name);
                            sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            sendIntent.setComponent(name);
                            this.startActivity(sendIntent);
                            break;
                        }
                    }
                } else {
                    Utils.showToastById(this, R.string.warning_no_zalo);
                }
                break;
            case R.id.lnShareSMS:
            case R.id.btnShareSMS:
                // ACTION_VIEW with the vnd.android-dir/mms-sms type and an sms_body extra asks a
                // messaging app to open a draft that holds the link.
                Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
                sendIntent1.putExtra("sms_body",
                        this.recording.onlineRecordingUrl);
                sendIntent1.setType("vnd.android-dir/mms-sms");
                try {
                    this.startActivity(sendIntent1);
                } catch (ActivityNotFoundException ex) {
                    // No SMS app is available, so nothing is opened.
                }
                break;
            case R.id.lnShareEmail:
            case R.id.btnShareEmail:
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] {
                        ""
                });
                // The subject is built from song name and yourName around fixed text, the same as
                // in ShareDialog.
                i.putExtra(Intent.EXTRA_SUBJECT, "Bài thu: "
                        + this.recording.song.songName + " - Trình bày: "
                        + this.recording.yourName);
                i.putExtra(Intent.EXTRA_TEXT,
                        this.recording.onlineRecordingUrl);
                try {
                    // The chooser makes the user pick an app; a missing email client is reported
                    // with a toast instead of an exception.
                    this.startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Utils.showToastById(this, R.string.warning_no_email_client);
                }
                break;
            case R.id.lnShareNative:
            case R.id.btnShareNative:
                Intent sendIntent2 = new Intent();
                sendIntent2.setAction(Intent.ACTION_SEND);
                sendIntent2.putExtra(Intent.EXTRA_TEXT,
                        this.recording.onlineRecordingUrl);
                sendIntent2.setType("text/plain");
                // The system picks the handler for this plain-text send; no chooser wraps it.
                this.startActivity(sendIntent2);
                break;
            case R.id.lnCopyLink:
            case R.id.btnCopyLink:
                // Below API 11 only the text-only clipboard exists. From API 11 a ClipData
                // labelled with the song name is stored.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) this
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(this.recording.onlineRecordingUrl);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(
                            this.recording.song.songName,
                            this.recording.onlineRecordingUrl
                    );
                    clipboard.setPrimaryClip(clip);
                }
                // This toast is shown after either clipboard branch.
                Utils.showToastById(this, R.string.action_copy_to_clipboard_completed);
                break;

		}
	}
}
