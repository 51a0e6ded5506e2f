/*
 * Shows a title-less dialog listing share actions for one recording and runs the chosen action
 * when a row is tapped. The row's id picks the action: a wall post handed to
 * MainActivity.sharePendingRequest, a tweet built by shareToTwitter, opening the online URL in a
 * viewer, copying that URL to the clipboard, or mailing it through a chooser. Every tap, whatever
 * its id, ends by dismissing the dialog. The constructor's context is kept in a field so
 * shareToTwitter can start its activity later.
 */
package zalroria.ikara.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import zalroria.ikara.R;
import zalroria.ikara.adapter.ShareDialogViewRowAdapter;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.PendingRequest;
import zalroria.ikara.serializable.Recording;

public class ShareViewDialog extends Dialog {

    /**
     * Kept for shareToTwitter, which runs outside the constructor and needs a context to start the
     * view intent.
     */
    private Context context;

    public ShareViewDialog(final Context context, final Recording recording) {

        super(context);

        this.context = context;
        // Must come before setContentView, because Android refuses window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.context_dialog, null);
        ListView listView = (ListView) layout.findViewById(R.id.listView1);

        listView.setAdapter(new ShareDialogViewRowAdapter(context));

        setContentView(layout);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The ids are tested in separate ifs, so an id that matches none of them still
                // reaches dismiss with no action taken.
                if (id == 13) {// share as a wall post
                    // Packs the recording's URL, song name and message into one request for the
                    // shared wall-post path.
                    final PendingRequest prData = new PendingRequest();
                    prData.link = recording.onlineRecordingUrl;
                    prData.caption = recording.song.songName;
                    prData.description = recording.message;
                    MainActivity.sharePendingRequest(context, prData, "WALLPOST", null);
                }
                if (id == 21) {// share to twitter
                    shareToTwitter(recording);
                }
                if (id == 14) {
                    // Open in Browser
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(recording.onlineRecordingUrl));
                        // The parsed URL goes to whatever app handles ACTION_VIEW; if none does,
                        // the exception is logged and a toast is shown instead of a crash.
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Utils.logException(e);
                        Utils.showToastById(context, R.string.unavailableSongLink);
                    }
                }
                if (id == 20) {
                    // Copy to Clipboard
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        // Before Honeycomb only the android.text clipboard exists, and it stores
                        // plain text with no label.
                        ClipboardManager clipboard = (ClipboardManager) context
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(recording.onlineRecordingUrl);
                    } else {
                        // From Honeycomb on, the URL is stored as a ClipData labelled with the
                        // song name.
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData
                                .newPlainText(recording.song.songName,
                                        recording.onlineRecordingUrl);
                        clipboard.setPrimaryClip(clip);
                    }
                    // The confirmation toast shows on both API paths.
                    Utils.showToastById(context, R.string.alreadyCopyToClipBoard);
                }
                if (id == 15) {
                    // Email
                    Intent mIntent = new Intent(
                            Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the chooser to mail apps.
                    mIntent.setType("message/rfc822");
                    mIntent.putExtra(Intent.EXTRA_EMAIL,
                            new String[] { "" });
                    mIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "Bản thu âm bài hát " + recording.song.songName);
                    mIntent.putExtra(Intent.EXTRA_TEXT,
                            recording.onlineRecordingUrl);
                    try {
                        // If no app accepts the send, a toast explains it instead of a crash.
                        context.startActivity(Intent.createChooser(mIntent,
                                "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Utils.showToastById(context, R.string.noEmailClient);
                    }
                }

                // Runs after every branch, so the dialog closes even when an action failed and
                // showed a toast.
                dismiss();

            }
        });
    }

    /**
     * Builds tweet text from song, performer and message and opens the twitter.com tweet intent
     * with the recording URL appended. A null or empty name or message becomes "...". The message
     * is cut against a budget of 73 minus the song and performer lengths: with a 20-character song
     * and "..." the budget is 73-20-3=50, so a 60-character message is cut to its first 48
     * characters. Math.max keeps the cut end at zero or more when the names alone exceed 75
     * characters.
     */
    public final void shareToTwitter(Recording recording) {
        String performerName = recording.yourName;
        String message = recording.message;
        if (recording.yourName == null || "".equals(recording.yourName)) {
            performerName = "...";
        }
        if (recording.message == null || "".equals(recording.message)) {
            message = "...";
        }
        int maxMessageLength = 73 - recording.song.songName.length()
                - performerName.length();
        if (message.length() > maxMessageLength) {
            message = message.substring(0, Math.max(0, maxMessageLength - 2));
        }
        String tweet = recording.song.songName + "\nPerformer: "
                + performerName + "\nMessage: " + message + "\n";
        Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + tweet
                + "&url=" + recording.onlineRecordingUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        context.startActivity(intent);
    }
}
