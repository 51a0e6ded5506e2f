/*
 * Shows an untitled dialog of share actions for a recording, rows supplied by ShareMenuAdapter. A
 * tap is dispatched on the row id to one of five actions: share through MainActivity, tweet, open
 * the recording link in a browser, copy it to the clipboard, or email it; the dialog then closes
 * whatever the id. The share action casts the context to MainActivity. Every action uses the
 * recording's song name, online URL or both.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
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

import zalroria.ikara.AppInfo;
import zalroria.ikara.ContextMenuItem;
import zalroria.ikara.R;
import zalroria.ikara.adapter.ShareMenuAdapter;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Recording;

public final class RecordingContextDialog extends Dialog {
	private Context context = null;
	public RecordingContextDialog(final Context context,final Recording recording) {

		super(context);

		this.context = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.context_dialog, null);
		ListView dialogList = (ListView) layout.findViewById(R.id.listView1);
		dialogList.setAdapter(new ShareMenuAdapter(context));
		setContentView(layout);
		dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Compares the row id, not its position, against the ContextMenuItem constants; an
				// id matching none just closes the dialog.
				if (id == ContextMenuItem.SHARE) {
					AppInfo dialogInfo = new AppInfo();
					// Builds a multi-line title naming the song, then the performer when a name is
					// set, then the app.
					dialogInfo.title = "Bài \"" + recording.song.songName +"\"\n";
					if (recording.yourName != null && !"".equals(recording.yourName)) {
						dialogInfo.title = dialogInfo.title + recording.yourName + "trình bày\n";
					}
					dialogInfo.title = dialogInfo.title  + "Thu âm bằng phần mềm iKara";
					// The URL goes in storeUrl, the message in artist and the song name in
					// shareUrl.
					dialogInfo.storeUrl = recording.onlineRecordingUrl;
					dialogInfo.artist = recording.message;
					dialogInfo.shareUrl = recording.song.songName;
					((MainActivity)context).shareSong(dialogInfo);	
				}
				if (id == ContextMenuItem.TWITTER) {
					shareToTwitter(recording);
				}

				if (id == ContextMenuItem.OPEN_LINK) {
					try {

						// Without an app to open the link, a toast replaces the browser.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(recording.onlineRecordingUrl));
						context.startActivity(browserIntent);
					} catch (ActivityNotFoundException e) {
						AppUtils.logException(e);
						AppUtils.showToastRes(context, R.string.unavailableSongLink);
					}
				}

				if (id == ContextMenuItem.COPY_LINK) {
					// Before Honeycomb the android.text clipboard takes plain text; later versions
					// receive a ClipData labelled with the song name. Both paths end with the same
					// toast.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						clip.setText(recording.onlineRecordingUrl);
					} else {
						android.content.ClipboardManager clip = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
						android.content.ClipData clipData = android.content.ClipData.newPlainText(recording.song.songName, recording.onlineRecordingUrl); 
						clip.setPrimaryClip(clipData);
					}
					AppUtils.showToastRes(context, R.string.alreadyCopyToClipBoard);
				}
				if (id == ContextMenuItem.EMAIL) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// The message/rfc822 type limits the chooser to mail apps; a toast appears if
					// none is installed.
					emailIntent.setType("message/rfc822");

					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });

					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bản thu âm bài hát " + recording.song.songName);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, recording.onlineRecordingUrl);
					try {
						context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					} catch (android.content.ActivityNotFoundException ex) {
						AppUtils.showToastRes(context, R.string.noEmailClient);
					}
				}
				RecordingContextDialog.this.dismiss();				
			}
		});
	}


	/**
	 * Opens a tweet intent with the song, performer and message. An empty name or message becomes
	 * "...". The message is cut to fit 73 characters minus the song and name lengths, less 2: a
	 * 20-character song and 11-character name leave 42, so a 50-character message keeps 40; a
	 * negative budget empties it. Text and link are percent-encoded into the URL, and
	 * startActivity is not wrapped in a try.
	 */
	public void shareToTwitter(final Recording recording) {
		String yourName = recording.yourName;
		if (recording.yourName == null || "".equals(recording.yourName)) {
			yourName = "...";
		}

		String message = recording.message;
		if (recording.message == null || "".equals(recording.message)) {
			message = "...";
		}
		int messageLenthLeft = 73 - recording.song.songName.length() - yourName.length();

		if (message.length() > messageLenthLeft) {
			message = message.substring(0, Math.max(0, messageLenthLeft-2)) ;
		}

		String text = recording.song.songName +
		"\n" +"Performer: " + yourName +
		"\n" + "Message: " + message + "\n";

		String url = "https://twitter.com/intent/tweet?text=" + Uri.encode(text);

		url += "&url=" + Uri.encode(recording.onlineRecordingUrl);
		Uri uri = Uri.parse(url);
		Intent twitterIntent = new Intent(Intent.ACTION_VIEW, uri);
		
		context.startActivity(twitterIntent);
	}
}
