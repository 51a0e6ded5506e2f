/*
 * Collects a singer's name and message for a recording, stores them in the default shared
 * preferences, and publishes the recording. The upload button either starts an IkaraUploader
 * observed by this dialog or, when the vocal is already online, passes the existing URL straight
 * into update(). update() records the URL, sends the name and message through Server.sendRecording
 * on a background thread, and saves the resulting status locally. The dialog is dismissed as soon
 * as the upload starts, so everything after that runs once it has closed.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import zalroria.ikara.R;
import zalroria.ikara.common.IkaraUploader;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;

public class RecordingInfoDialog extends Dialog implements Observer {
	/**
	 * Read again in update(), after the dialog has been dismissed, to supply the name and message
	 * sent to the server.
	 */
	EditText nameField, messageField;
	Context context;
	Recording recording;
	private SharedPreferences preferences;

	public RecordingInfoDialog(Context context, Recording recording) {
		super(context);

		this.context = context;
		this.recording = recording;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Must come before setContentView, because Android rejects window features requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout dialogContainerView = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recording_info_dialog, null);
		TextView songNameView = (TextView) dialogContainerView.findViewById(R.id.songName);
		songNameView.setText(recording.song.songName);

		nameField = (EditText) dialogContainerView.findViewById(R.id.yourName);
		// Logged-in users cannot change their name
		if (MainActivity.currentUser.facebookId != null && MainActivity.currentUser.name != null) {
			nameField.setText(MainActivity.currentUser.name);
			nameField.setKeyListener(null);
			nameField.setEnabled(false);
		} else {
			// Anonymous users get back the name they last submitted, since the upload button
			// stores both fields under these preference keys.
			nameField.setText(preferences.getString("yourName", ""));
		}
		messageField = (EditText) dialogContainerView.findViewById(R.id.message);
		messageField.setText(preferences.getString("message", ""));
		Button uploadButton = (Button) dialogContainerView.findViewById(R.id.uploadButton);
		Button cancelButton = (Button) dialogContainerView.findViewById(R.id.cancelButton);

		setContentView(dialogContainerView);
		this.setTitle(R.string.uploadRecording);

		uploadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("yourName", nameField.getText().toString());
				editor.putString("message", messageField.getText().toString());
				// commit() writes synchronously, so both values are stored before the upload
				// begins.
				editor.commit();

				// A vocal that already has an online URL skips the upload and is treated as a
				// successful upload of that URL.
				if (recording.onlineVocalUrl == null) {
					IkaraUploader uploader = new IkaraUploader(context);
					uploader.addObserver(RecordingInfoDialog.this);
					uploader.upload(recording);
				} else {
					update(null, recording.onlineVocalUrl);
				}

				RecordingInfoDialog.this.dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RecordingInfoDialog.this.dismiss();
			}
		});

	}

	@Override
	public void update(Observable observable, Object data) {
		// data is either the uploaded vocal URL or the string FAILED; any other value is cast to
		// String and stored as the URL.
		if (!"FAILED".equals(data)) {
			recording.onlineVocalUrl = (String) data;
			// Saved before sending, so the online URL stays recorded even if Server.sendRecording
			// fails.
			Utils.saveRecording(context, recording);

			AsyncTask<String, Integer, String> sendRecordingTask = new AsyncTask<String, Integer, String>() {

				@Override
				protected String doInBackground(String... params) {
					try {

						// params[0] is the name and params[1] the message, in the order passed to
						// execute() below.
						Server.sendRecording(context, recording, params[0], params[1]);

						Utils.saveRecording(context, recording);

						return "SUCCESSFUL";
					} catch (Exception e) {
						Utils.logException(e);
						return "FAILED";
					}
				}

				@Override
				protected void onPostExecute(String result) {
					// Failure sets status 2, the same value used when the upload itself reports
					// FAILED.
					if (result.equals("FAILED")) {
						Utils.showToastById(context, R.string.failedUploadRecording);
						recording.status = 2;
						Utils.saveRecording(context, recording);
					} else {
						// The success path casts context to MainActivity, so the dialog must be
						// built with a MainActivity for a successful send to finish.
						recording.status = 4;
						recording.owner.username = MainActivity.currentUser.name;
						recording.owner.profileImageLink = MainActivity.currentUser.profileImageLink;
						Utils.saveRecording(context, recording);

						((MainActivity) context).startPlayerFragment();
						((MainActivity) context).showFragment(5);
					}

				}

			};
			sendRecordingTask.execute(nameField.getText().toString(), messageField.getText().toString());
		} else {
			recording.status = 2;
			Utils.saveRecording(context, recording);
		}
	}

}
