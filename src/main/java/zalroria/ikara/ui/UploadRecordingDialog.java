/*
 * Collects a name and a message for a recording, saves them with the server choice to the default
 * SharedPreferences, and uploads in two stages. When the recording has no onlineVocalUrl,
 * RecordingUploader or S3Uploader sends the file and later calls update with the URL or "FAILED".
 * When a URL already exists, update is called directly with it. update stores the URL and starts
 * the inner upload task, which registers the recording through IkaraApi and sets status 4 on
 * success or 2 on failure, saving each change with AppUtils.insertRecording.
 */
package zalroria.ikara.ui;

import android.accounts.NetworkErrorException;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import zalroria.ikara.IkaraApi;
import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.common.RecordingUploader;
import zalroria.ikara.common.S3Uploader;
import zalroria.ikara.serializable.Recording;

public  final class UploadRecordingDialog extends Dialog implements Observer {
	EditText nameEdit;
	EditText messageEdit;
	CheckBox bestServerCheckBox;
	Recording recording;
	Context context;
	SharedPreferences preferences;
	
	public UploadRecordingDialog(Context context, Recording recording) {
		super(context);
		this.context = context;
		this.recording = recording;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout alertLayout = (LinearLayout) inflater.inflate(R.layout.recording_info_dialog, null);

		TextView songName = (TextView)alertLayout.findViewById(R.id.songName);
		bestServerCheckBox = (CheckBox)alertLayout.findViewById(R.id.checkBoxBestServer);
		// The fields start from the values saved at the last upload, under the same keys the
		// upload click writes.
		bestServerCheckBox.setChecked(preferences.getBoolean("use_best_server", false));
		songName.setText(recording.song.songName);
		nameEdit = (EditText)alertLayout.findViewById(R.id.yourName);
		nameEdit.setText(preferences.getString("yourName", ""));
		messageEdit = (EditText)alertLayout.findViewById(R.id.message);
		messageEdit.setText(preferences.getString("message", ""));
		Button uploadButton = (Button)alertLayout.findViewById(R.id.uploadButton);
		Button cancelButton = (Button)alertLayout.findViewById(R.id.cancelButton);
		setContentView(alertLayout);
		setTitle(R.string.uploadRecording);

		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("yourName", nameEdit.getText().toString());
				editor.putString("message", messageEdit.getText().toString());
				editor.putBoolean("use_best_server", bestServerCheckBox.isChecked());
				// commit writes synchronously, so the values are saved before uploading starts.
				editor.commit();
				// A recording that already has an online URL skips the file upload and goes
				// straight to the registration step.
				if (UploadRecordingDialog.this.recording.onlineVocalUrl == null) {
					if (bestServerCheckBox.isChecked()) {
					RecordingUploader recordingUploader = new RecordingUploader(context);
					recordingUploader.addObserver(UploadRecordingDialog.this);
					recordingUploader.uploadRecording(UploadRecordingDialog.this.recording);
					}
					else {
						S3Uploader s3Uploader = new S3Uploader(context);
						s3Uploader.addObserver(UploadRecordingDialog.this);
						s3Uploader.uploadRecording(UploadRecordingDialog.this.recording,
								"recordings", ".mp3");
					}
				}
				else {
					update(null, UploadRecordingDialog.this.recording.onlineVocalUrl);
				}

				// The dialog closes without waiting for the upload; results arrive later through
				// update and toasts.
				UploadRecordingDialog.this.dismiss();
			}

		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UploadRecordingDialog.this.dismiss();
			}

		});

	}

	@Override
	public void update(Observable observable, Object data) {
		// Any value other than "FAILED" is taken as the uploaded URL and stored before
		// registration. On failure, status is set to 2 and the recording is saved without calling
		// the server.
		if (!"FAILED".equals(data)) {
			recording.onlineVocalUrl = (String) data;
			AppUtils.insertRecording(context, recording);
			new upload().execute();
		}
		else {
			recording.status = 2;
			AppUtils.insertRecording(context, recording);
		}
	}

	/**
	 * Runs the registration call off the main thread, reading the name and message from the edit
	 * fields at that time.
	 */
	private final class upload extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return upload();
		}

		@Override
		protected void onPostExecute(String result) {
			// upload() returns only "SUCCESSFUL" or "FAILED", so result is never null here.
			if (result.equals("FAILED")) {
				AppUtils.showToastRes(context, R.string.failedUploadRecording);
				UploadRecordingDialog.this.recording.status = 2;
				AppUtils.insertRecording(context, UploadRecordingDialog.this.recording);
			}
			else {
				UploadRecordingDialog.this.recording.status = 4;
				AppUtils.insertRecording(context, recording);
			}
		}

		/**
		 * Returns "FAILED" for either caught exception. On success the recording is saved once
		 * here, and again with status 4 in onPostExecute.
		 */
		private String upload() {
			String result;
			try {
				IkaraApi.uploadRecording(context, recording,
						nameEdit.getText().toString(),
						messageEdit.getText().toString());
				AppUtils.insertRecording(context, recording);
				result = "SUCCESSFUL";
			} catch (NetworkErrorException e) {
				AppUtils.logException(e);
				result = "FAILED";
			} catch (IOException e) {
				AppUtils.logException(e);
				result = "FAILED";
			}
			return result;
		}

	}
}
