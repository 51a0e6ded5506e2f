/*
 * Downloads an APK from a URL on a background thread, saves it in a folder on external storage
 * under a file name built from the day, then asks the system to open it as a package archive.
 * onPreExecute shows a progress dialog that the user can't cancel. doInBackground streams the body
 * and publishes percentages, and onProgressUpdate writes them into that dialog. onPostExecute
 * dismisses the dialog and shows a toast only when an error message came back. The date field is
 * captured once, when the task is created, so the saved file name and the name shown in the dialog
 * always match.
 */
package zalroria.ikara.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import zalroria.ikara.R;

public class ApkDownloadTask extends AsyncTask {

	/**
	 * Built from its day of month, zero-based month and years-since-1900 parts, both for the
	 * dialog text and for the saved file name.
	 */
	Date date = new Date();
	ProgressDialog progressDialog;

	@Override
	protected Object doInBackground(Object... params) {
		// params[0] must be a String URL. The result is null on success or an error message, and
		// onPostExecute receives it.
		return downloadApk((String) params[0]);
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		// downloadApk passes publishProgress a single-element Integer array holding one
		// percentage, so the cast and p[0] hold.
		Integer[] p = (Integer[])progress;
		super.onProgressUpdate(p);
		String temp = context.getString(R.string.downloadingFile) +
				" /sdcard/zalroria.ikara/others/" + date.getDate() + "-" +
				date.getMonth() + "-" + date.getYear() + "-iKara.apk " + String.valueOf(p[0]) + "%";
		progressDialog.setMessage(temp);
	}

	@Override
	protected void onPostExecute(Object result) {
		String errorMessage = (String) result;
		progressDialog.dismiss();
		// A null result means the download and the launch both succeeded, so nothing is shown.
		if(errorMessage != null){
			AppUtils.showToast(context, errorMessage);
		}
	}

	private Context context;

	public ApkDownloadTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.downloading));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private String downloadApk(String... params) {
		int count;
		File file = null;
		OutputStream output = null;
		InputStream input = null;
		String errorMessage = null;
		int fileLength = 0;
		try {
            URL url = new URL(params[0]);
            input = new BufferedInputStream(url.openStream());
            URLConnection conection = url.openConnection();
            conection.connect();
            // getContentLength returns -1 when the server sends no length, and the loop then
            // publishes no progress.
            fileLength = conection.getContentLength();
            String fileName = Environment.getExternalStorageDirectory().getPath() + "/zalroria.ikara/others/";
            File dir = new File(fileName);
            // The mkdirs result is ignored. If the folder can't be made, opening the output stream
            // throws, and that exception becomes the error message.
            dir.mkdirs();
            file = new File(dir, "" + date.getDate() + "-" + date.getMonth() + "-" + date.getYear() + "-iKara.apk");
            // If today's file already exists, the download is skipped and the existing file is
            // opened directly.
            if(!file.exists()){
            	// Bytes go to a .part file and are renamed only after a complete read. An
            	// interrupted download therefore never leaves a partial file under the final name,
            	// which the exists check would skip next time.
            	File tempFile = new File(file.getPath() + ".part");
            	output = new FileOutputStream(tempFile);
            	long total = 0;
            	byte data[] = new byte[1024];
                while ((count = input.read(data)) != -1) {
                    total += count;
                    if (fileLength > 0) {
                        // total is a long, so total * 100 can't overflow on large files. For
                        // example, 512000 of 1024000 bytes gives 50.
                        publishProgress(new Integer[]{(int) ((total * 100) / fileLength)});
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                // With output set to null, the finally block closes it only when the write, flush
                // or close above failed first.
                output = null;
                if (!tempFile.renameTo(file)) {
                    throw new IOException("Cannot rename " + tempFile.getPath());
                }
            }

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), 
                "application/vnd.android.package-archive");
			// This flag lets startActivity work even when the Context passed to the constructor is
			// not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent); 
        } catch (Exception e) {
        	errorMessage = e.getMessage();
        	// Some exceptions carry no message, and toString then gives at least the class name.
        	if (errorMessage == null) {
        		errorMessage = e.toString();
        	}
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

		return errorMessage;
	}
}
