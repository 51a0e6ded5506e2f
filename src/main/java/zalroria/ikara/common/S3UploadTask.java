/*
 * Puts a local file into S3 with public-read access on a background thread, for an S3Uploader
 * whose context, recording, client and observers it uses. execute takes three strings: the local
 * path, the key prefix and a description. The object key is prefix/fileName. A ProgressListener on
 * the request publishes percentages that update MainActivity's current-recording display.
 * onPostExecute either shows the failure message and notifies FAILED, or notifies the public URL
 * built from the key.
 */
package zalroria.ikara.common;

import android.os.AsyncTask;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

final class S3UploadTask extends AsyncTask {
	private S3UploadTask(S3Uploader owner) {
		super();
		this.owner = owner;
	}
	S3UploadTask(S3Uploader owner, byte b) {
		this(owner);
	}
	
	/**
	 * Supplies the context, recording, S3 client and observer methods used in every stage.
	 */
	final S3Uploader owner;
	
	String localPath;
	String keyPrefix;
	File file;

	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return uploadFile((String[])params);
	}

	@Override
	protected final void onProgressUpdate(Object... progress) {
		Integer[] p = (Integer[])progress;
		super.onProgressUpdate(p);
		((MainActivity)owner.context).setCurrentRecording(p[0], owner.recording);
	}

	@Override
	protected final void onPostExecute(Object result) {
		UploadResult uploadResult = (UploadResult)result;
		owner.markChanged();
		if (uploadResult.errorMessage != null) {
			owner.showMessage(
					owner.context.getString(R.string.upload_failure_title),
					uploadResult.errorMessage);
			owner.notifyObservers("FAILED");
		} else {
			// The URL is built from the same prefix/name key the upload used.
			owner.notifyObservers(S3Uploader.buildPublicUrl("ikara", this.keyPrefix + "/" + file.getName()));
			AppUtils.showToastRes(owner.context, R.string.completeSentToServer);
		}
		((MainActivity)owner.context).setCurrentRecording(-1L, owner.recording);
	}

	private UploadResult uploadFile(String... params) {
		// Any argument count other than three yields null instead of an UploadResult.
		if (params == null || params.length != 3) {
			return null;
		}

		// Kept in fields because onPostExecute needs keyPrefix and file to rebuild the object key.
		this.localPath = params[0];
		this.keyPrefix = params[1];
		String itemDescription = params[2];

		final UploadResult result = new UploadResult(owner, (byte) 0);
		try {
			ObjectMetadata metadata = new ObjectMetadata();
			file = new File(localPath);
			S3Uploader.applyContentType(localPath, metadata);
			PutObjectRequest por = new PutObjectRequest(AppConstants.appName(), this.keyPrefix + "/" + file.getName(),
					file);
			por.setMetadata(metadata);
			por.setProgressListener(new ProgressListener() {
				// A running total across events, because each ProgressEvent carries only the bytes
				// moved since the previous one.
				int transferred = 0;
				@Override
				public void progressChanged(ProgressEvent e) {
			        transferred += e.getBytesTransferred();
			        // The completion event reports 100 whatever the running total is.
			        if(e.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE){
			        	publishProgress(new Integer[]{100});
			        }
			        else{
			        	// transferred * 100L is a long product. For example, 300 of 1200 bytes
			        	// gives 25.
			        	publishProgress(new Integer[]{Math.round(((transferred * 100L) / file.length()))});
			        }
			}});
			por.setCannedAcl(CannedAccessControlList.PublicRead);
			owner.s3Client.putObject(por);
		} catch (Exception exception) {
			// That exact message means the request time and the device clock differ too much, so
			// the user is told to fix the time setting. Any other failure gets the generic upload
			// error.
			if("The difference between the request time and the current time is too large.".equals(exception.getMessage())){
				result.errorMessage = result.owner.context.getString(R.string.wrongSettingTime);
			}
			else{
				result.errorMessage = result.owner.context.getString(R.string.errorInUploadRecording);
			}
		}
		

		return result;
	}
}
