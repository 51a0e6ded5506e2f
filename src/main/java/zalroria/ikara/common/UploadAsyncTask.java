package zalroria.ikara.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

public class UploadAsyncTask extends AsyncTask {
	private Long fileSize = (long) 1;
	private Context context;
	private S3TaskResult result = new S3TaskResult();
	private IkaraUploader uploader;
	private Recording recording;

	@Override
	protected Object doInBackground(Object[] params) {
		return upload((String[]) params);
	}

	@Override
	protected void onPostExecute(Object resultObject) {
		String saveServerResponse = (String) resultObject;
		uploader.markChanged();
		if (saveServerResponse != null
				&& saveServerResponse.startsWith("http://")) {
			uploader.notifyObservers(saveServerResponse);
			Utils.showToastById(context, R.string.completeSentToServer);
		} else {
			if ("The difference between the request time and the current time is too large."
					.equals(saveServerResponse)) {
				result.message = context.getString(R.string.wrongSettingTime);
			} else {
				result.message = context
						.getString(R.string.errorInUploadRecording);
			}
			String title = context.getString(R.string.upload_failure_title);
			String message = result.message;
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setTitle(title);
			ad.setMessage(message);
			ad.setNegativeButton(context.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
						}
					});
			try {
				ad.show();
			} catch (Exception e) {
				Utils.logException(e);
			}
			uploader.notifyObservers("FAILED");
			// switch to another data server for the next attempt
			if (Constants.uploadServer == 2) {
				Constants.uploadServer = 3;
			} else {
				Constants.uploadServer = 2;
			}
		}
		
		((MainActivity) context).setCurrentRecording(-1L, recording);
		((MainActivity) context).refreshRecordingFragment();
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		Long[] progresses = (Long[]) values;
		((MainActivity) context).setCurrentRecording(Math.round(progresses[0]), recording);
	}

	public UploadAsyncTask(Context context, IkaraUploader ikaraUploader,
			Recording recording) {
		this.context = context;
		this.uploader = ikaraUploader;
		this.recording = recording;
	}

	public final void updateProgress(long currentbiteWrite) {
		Long[] progresses = { 100 * currentbiteWrite / fileSize };
		this.publishProgress(progresses);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Utils.showToastById(context, R.string.startSentToServer);
	}

	private String upload(String... filePaths) {
		String saveServerResponse = "ERROR";
		try {
			String recordingFilePath = filePaths[0];
			
					final String url = "http://data" + Constants.uploadServer + ".uploads.example:"
							+ 8080 + "/webapp"						
							+ "/FileUpload";
					final String urlMP4 = "http://data" + Constants.uploadServer + ".uploads.example:"
							+ 8080 + "/webapp"						
							+ "/FileUploadForMp4";

            final String uploadUrl =
                    "CAMERA_RECORDING".compareTo(recording.typeRecoring) == 0 ? urlMP4 : url;
			
			HttpClient httpClient = new DefaultHttpClient();
			// the upload host is reached at the backend's address, the app's server setting
			HttpPost postRequest = new HttpPost(Server.backendUrl + java.net.URI.create(uploadUrl).getPath());
			final MultipartEntityWithProgressBar multipartEntity = new MultipartEntityWithProgressBar(
					HttpMultipartMode.BROWSER_COMPATIBLE,
					new BasicWriteListener(this));
			File file = new File(recordingFilePath);
			this.fileSize = file.length();
			multipartEntity.addPart("uploadedfile", new FileBody(file,
					"audio/mpeg3"));

			postRequest.setEntity(multipartEntity);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			saveServerResponse = httpClient.execute(postRequest,
					responseHandler);
			
		} catch (Exception e) {
			Utils.logException(e);
		}
		return saveServerResponse;
	}

	private class S3TaskResult {
		String message = null;
	}
}
