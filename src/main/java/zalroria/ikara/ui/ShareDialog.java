/*
 * Shows a borderless share sheet for one Recording. The constructor inflates R.layout.share_view
 * and routes taps on each row and its button to onClick. onClick sends the recording's
 * onlineRecordingUrl through the chosen channel and then dismisses the dialog. Two channels build
 * a PendingRequest for MainActivity.sharePendingRequest; the rest use Android intents or the
 * clipboard. A static shown flag is set in show and cleared in dismiss and onDetachedFromWindow,
 * so a second ShareDialog cannot appear while one is up.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.PendingRequest;
import zalroria.ikara.serializable.Recording;

public class ShareDialog extends Dialog implements android.view.View.OnClickListener {

    // Shared across instances so that only one share dialog is visible at a time
    private static boolean shown = false;

    @Override
    public void show() {
        // While any instance is showing, show() does nothing at all, so if two quick taps each
        // build a new ShareDialog, only the first one appears.
        if (!shown) {
            super.show();
            shown = true;
        }
    }

    @Override
    public void dismiss() {
        // The flag is cleared here, and in onDetachedFromWindow when the window goes with its
        // activity; otherwise every later show() on any ShareDialog is ignored.
        super.dismiss();
        shown = false;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        shown = false;
    }

    /**
     * onClick reads onlineRecordingUrl, song.songName, message and yourName from this object. song
     * must be non-null for the WALLPOST, MESSENGER, email and (from API 11) copy-link cases.
     */
    Recording recording;
    /**
     * Kept for getString, getSystemService and startActivity in onClick; it is the constructor's
     * context and need not be an Activity.
     */
    Context context;

    public ShareDialog(Context context, Recording currentRecording) {
        super(context);
        this.recording = currentRecording;
        this.context = context;
        // Window features can only be requested before content is added, so this must stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the inflated layout is drawn, without the
        // default dialog frame behind it.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // It is inflated with a null parent, so the root's own layout_* attributes are not applied
        // until setContentView places it.
        LinearLayout shareView = (LinearLayout) inflater.inflate(
                R.layout.share_view, null);

        LinearLayout lnShareFacebook = (LinearLayout) shareView
                .findViewById(R.id.lnShareFacebook);
        LinearLayout lnShareMessenger = (LinearLayout) shareView
                .findViewById(R.id.lnShareMessenger);
        LinearLayout lnShareEmail = (LinearLayout) shareView
                .findViewById(R.id.lnShareEmail);
        LinearLayout lnShareNative = (LinearLayout) shareView
                .findViewById(R.id.lnShareNative);
        LinearLayout lnCopyLink = (LinearLayout) shareView
                .findViewById(R.id.lnCopyLink);
        LinearLayout lnShareExit = (LinearLayout) shareView
                .findViewById(R.id.lnShareExit);
        LinearLayout lnShareZalo = (LinearLayout) shareView
                .findViewById(R.id.lnShareZalo);

        Button btnShareFacebook = (Button) shareView
                .findViewById(R.id.btnShareFacebook);
        Button btnShareMessenger = (Button) shareView
                .findViewById(R.id.btnShareMessenger);
        Button btnShareEmail = (Button) shareView
                .findViewById(R.id.btnShareEmail);
        Button btnShareNative = (Button) shareView
                .findViewById(R.id.btnShareNative);
        Button btnCopyLink = (Button) shareView.findViewById(R.id.btnCopyLink);
        Button btnShareExit = (Button) shareView
                .findViewById(R.id.btnShareExit);
        Button btnShareZalo = (Button) shareView
                .findViewById(R.id.btnShareZalo);

        setContentView(shareView);

        // The row container and its inner button both get this listener, and onClick pairs their
        // ids in one case, so either tap gives the same action.
        lnShareFacebook.setOnClickListener(this);
        lnShareMessenger.setOnClickListener(this);
        lnShareEmail.setOnClickListener(this);
        lnShareNative.setOnClickListener(this);
        lnCopyLink.setOnClickListener(this);
        lnShareExit.setOnClickListener(this);
        lnShareZalo.setOnClickListener(this);

        btnShareFacebook.setOnClickListener(this);
        btnShareMessenger.setOnClickListener(this);
        btnShareEmail.setOnClickListener(this);
        btnShareNative.setOnClickListener(this);
        btnCopyLink.setOnClickListener(this);
        btnShareExit.setOnClickListener(this);
        btnShareZalo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every listed case ends in dismiss(); a tap on an id that is not listed matches no case,
        // and the dialog stays up.
        switch (v.getId()) {
            case R.id.lnShareFacebook:
            case R.id.btnShareFacebook:
                // The PendingRequest carries link, caption and description into
                // MainActivity.sharePendingRequest, together with the "WALLPOST" type string.
                PendingRequest newPendingRequest = new PendingRequest();
                newPendingRequest.link = this.recording.onlineRecordingUrl;
                newPendingRequest.caption = this.recording.song.songName;
                // Only a null message falls back to the custom_fb_share_message string; an empty
                // but non-null message is passed on unchanged.
                if (this.recording.message != null) {
                    newPendingRequest.description = this.recording.message;
                } else {
                    newPendingRequest.description = this.context.getString(R.string.custom_fb_share_message);
                }
                MainActivity.sharePendingRequest(this.context, newPendingRequest, "WALLPOST", null);
                dismiss();
                break;
            case R.id.lnShareMessenger:
            case R.id.btnShareMessenger:
                // This uses the same fields and fallback as the wall-post case; only the
                // "MESSENGER" string passed to sharePendingRequest differs.
                PendingRequest newPendingMessageRequest = new PendingRequest();
                newPendingMessageRequest.link = this.recording.onlineRecordingUrl;
                newPendingMessageRequest.caption = this.recording.song.songName;
                if (this.recording.message != null) {
                    newPendingMessageRequest.description = this.recording.message;
                } else {
                    newPendingMessageRequest.description = this.context.getString(R.string.custom_fb_share_message);
                }
                MainActivity.sharePendingRequest(this.context, newPendingMessageRequest, "MESSENGER", null);
                dismiss();
                break;
            case R.id.lnShareZalo:
            case R.id.btnShareZalo:
                // If the hard-coded package is not installed, only a toast is shown; the dialog is
                // still dismissed after the if/else.
                if (Utils.isAppInstalled(this.context, "com.zing.zalo")) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            this.recording.onlineRecordingUrl
                    );
                    PackageManager pm = this.context.getPackageManager();
                    // This lists every activity that accepts a plain-text ACTION_SEND, then looks
                    // for the one whose class name equals the hard-coded share activity. If none
                    // matches, the loop ends, nothing is started and no message is shown.
                    List<ResolveInfo> appsList = pm.queryIntentActivities(
                            sendIntent, 0);
                    // Send directly to Zalo's share activity
                    for (ResolveInfo rInfo : appsList) {
                        if ("com.zing.zalo.ui.TempShareViaActivity"
                                .compareTo(rInfo.activityInfo.name) == 0) {
                            ActivityInfo activity = rInfo.activityInfo;
                            ComponentName name = new ComponentName(
                                    activity.applicationInfo.packageName, activity.name);
                            // NEW_TASK is required because context may not be an Activity.
                            // setComponent makes the intent explicit, so no app picker is shown.
                            sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            sendIntent.setComponent(name);
                            this.context.startActivity(sendIntent);
                            // Stops at the first match, so the target activity is started at most
                            // once per tap.
                            break;
                        }
                    }
                } else {
                    Utils.showToastById(this.context, R.string.warning_no_zalo);
                }
                dismiss();
                break;
            case R.id.lnShareEmail:
            case R.id.btnShareEmail:
                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the handlers offered to apps that accept
                // email-type content.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] {
                    ""
                });
                // The subject puts recording.song.songName and recording.yourName around fixed
                // text; the body is only the recording URL.
                i.putExtra(
                        android.content.Intent.EXTRA_SUBJECT,
                        "Bài thu: " + recording.song.songName
                        + " - Trình bày: " + recording.yourName
                );
                i.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        recording.onlineRecordingUrl
                );
                try {
                    // createChooser makes the user pick an app each time. If nothing can handle
                    // the intent, the ActivityNotFoundException is turned into the no-email-client
                    // toast.
                    context.startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Utils.showToastById(context, R.string.warning_no_email_client);
                }
                dismiss();
                break;
            case R.id.lnCopyLink:
            case R.id.btnCopyLink:
                // Before API 11 only the text-only android.text.ClipboardManager exists. From API
                // 11 a ClipData is stored, labelled with the song name. Both branches end with the
                // same toast.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(recording.onlineRecordingUrl);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this.context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(
                            recording.song.songName,
                            recording.onlineRecordingUrl
                    );
                    clipboard.setPrimaryClip(clip);
                }
                Utils.showToastById(this.context,
                        R.string.action_copy_to_clipboard_completed);
                dismiss();
                break;
            case R.id.lnShareNative:
            case R.id.btnShareNative:
                // This is started directly, so the system decides which app or picker handles the
                // plain-text send.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, recording.onlineRecordingUrl);
                sendIntent.setType("text/plain");
                context.startActivity(sendIntent);
                dismiss();
                break;
            case R.id.lnShareExit:
            case R.id.btnShareExit:
                // If dismiss() throws, the dialog falls back to hide(); the second dismiss() below
                // runs in either case.
                try {
                    dismiss();
                } catch (Exception ex) {
                    hide();
                }
                dismiss();
                break;
        }

    }
}
