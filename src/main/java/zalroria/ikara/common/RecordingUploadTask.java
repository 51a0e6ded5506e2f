package zalroria.ikara.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

public final class RecordingUploadTask extends AsyncTask {
	private Context context;
	private RecordingUploader listener;
	private Recording recording;

	/**
	 * Starts at 1 so that updateProgress never divides by zero before uploadFile stores the real
	 * length.
	 */
	private Long fileSize = 1L;  
	
	/**
	 * Used only by onPostExecute, and its message is overwritten on every failure.
	 */
	private ErrorHolder errorHolder = new ErrorHolder(this, (byte) 0);

	@Override
	protected final Object doInBackground(Object... params) {
		return uploadFile((String[])params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		String saveServerResponse = (String)result;
		// Runs before the notifyObservers call in either branch.
		listener.markChanged();
		if (saveServerResponse != null && saveServerResponse.startsWith("http://")) {
			listener.notifyObservers(saveServerResponse);
			AppUtils.showToastRes(context, R.string.completeSentToServer);
		} else {
			// That exact server text means the request time and the device clock differ too much,
			// so the user is told to fix the time setting. Every other failure gets the generic
			// upload error.
			errorHolder.errorMessage = "The difference between the request time and the current time is too large.".equals(saveServerResponse) ? 
					errorHolder.owner.context.getString(R.string.wrongSettingTime) : errorHolder.owner.context.getString(R.string.errorInUploadRecording);
			
			String title = context.getString(R.string.upload_failure_title);
	    	String message = errorHolder.errorMessage;
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle(title);
	        builder.setMessage(message);
	        builder.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {

	            }
	        });
	        // Any exception from show is logged, so the FAILED notification and the activity
	        // updates below still run.
	        try{
	        	builder.show();
	        }catch(Exception ex){
	        	AppUtils.logException(ex);
	        }
			listener.notifyObservers("FAILED");
		}
		
		((MainActivity)context).setCurrentRecording(-1L, recording);
		((MainActivity)context).refreshRecordingFragment();
	}

	@Override
	protected final void onProgressUpdate(Object[] progress) {
		// p[0] is the single percentage published by updateProgress.
		Long[] p = (Long[])progress;
		((MainActivity)context).setCurrentRecording(Math.round(p[0]), recording);
	}

	private String uploadFile(String... params) {

		// Returned unchanged when any exception is thrown, and onPostExecute treats it as a
		// failure.
		String result = "ERROR";
		HttpClient httpharedClient = new DefaultHttpClient();
		
		try {
			String localPath = params[0];

			String url = null;
			if(AppConstants.language.equals("vi")){
				url = "http://data2.karaoke.example:8080/uploadweb/FileUpload";
			}
			else{
				url = "http://data3.karaoke.example:8080/uploadweb/FileUpload";
			}
			
			// the upload host is reached at the backend's address, the app's server setting
			HttpPost httpost = new HttpPost(Server.backendUrl + java.net.URI.create(url).getPath());

			ProgressEntity mpEntity = new ProgressEntity(HttpMultipartMode.BROWSER_COMPATIBLE, new ProgressReporter(this));

			File file = new File(localPath);
			// Set before the request runs so that updateProgress divides by the real length.
			fileSize = file.length();
			// The server receives the file under the part name uploadedfile with type audio/mpeg3.
			mpEntity.addPart("uploadedfile", new FileBody(file, "audio/mpeg3"));
			httpost.setEntity(mpEntity);

			// BasicResponseHandler returns the body as a string, but throws for a status of 300 or
			// above. That throw lands in the catch block with result still ERROR.
			result = httpharedClient.execute(httpost, new BasicResponseHandler());
		} catch (Exception exception) {
			AppUtils.logException(exception);
		} finally {
			// Shutting down the connection manager releases the client's connections whether the
			// request succeeded or not.
			httpharedClient.getConnectionManager().shutdown();
		}

		return result;
	}

	public RecordingUploadTask(Context context, RecordingUploader listener, Recording recording) {
		this.context = context;
		this.listener = listener;
		this.recording = recording;
	}

	public final void updateProgress(long num) {
		// num is a byte count. For example, 250000 sent of 1000000 gives 100 * 250000 / 1000000 =
		// 25. Multiplying first keeps integer division from rounding every partial value down to
		// 0.
		publishProgress(new Long[]{100 * num / fileSize});
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		AppUtils.showToastRes(context, R.string.startSentToServer);
	}
}
