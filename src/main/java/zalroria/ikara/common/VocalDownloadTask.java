/*
 * Downloads a recording's vocal file into the app's recordings folder while a non-cancelable
 * ProgressDialog shows the target path and percent done. doInBackground fetches the recording
 * again through IkaraApi to get its vocalUrl, picks a free numbered file name from the song name
 * and the given extension, and checks that the path sits directly in the recordings folder. It
 * then streams the data into that file. The result is null on success or an error message, which
 * onPostExecute shows through DownloadDialogHelper.showMessage after dismissing the dialog.
 */
package zalroria.ikara.common;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import zalroria.ikara.IkaraApi;
import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

final class VocalDownloadTask extends AsyncTask {
	ProgressDialog progressDialog;
	
	Recording recording;
	
	protected final void onProgressUpdate(final Object... values)
    {
		final Integer[] progress = (Integer[])values;
        super.onProgressUpdate(progress);
        // filePath is assigned in the background before the first progress is published, so it is
        // already set when this runs.
        String message = helper.context.getString(R.string.location) + "\n" + filePath + "\n";
		message += helper.context.getString(R.string.downloading) + " " + progress[0] + "%";
		progressDialog.setMessage(message);
    }

	final DownloadDialogHelper helper;
    String filePath;
    public VocalDownloadTask(DownloadDialogHelper dialoghelper, final Recording recording)
    {
        super();
    	helper = dialoghelper;
        this.recording = recording;
    }

    /**
     * Runs on the UI thread before doInBackground, so progressDialog exists by the time the
     * progress and post-execute callbacks use it.
     */
    protected final void onPreExecute(){

    	  progressDialog = new ProgressDialog(helper.context);
    	  progressDialog.setMessage(helper.context.getString(R.string.downloading));
    	  progressDialog.setCancelable(false);
    	  progressDialog.show();
    	 }
    
    protected final Object doInBackground(Object params[])
    {
    	return download((String[])params);
    }
    
    
    protected final void onPostExecute(final Object result) {
    	String errorMessage = (String)result;
    	progressDialog.dismiss();
    	
    	if (errorMessage != null)
    		helper.showMessage(helper.context.getString(R.string.download_failure_title), errorMessage);
    }
    
    // Returns null on success, otherwise the error message to show
    private String download(String... params)
    {
    	String errorMessage = null;

    	// Any other number of params returns null, which onPostExecute treats as success, so no
    	// message is shown.
    	if (params != null && params.length == 2)
    	{
    		try
    		{
    			// Only recordingId is taken from the stored recording; the vocal URL comes from
    			// this freshly fetched copy.
    			Recording recordingTemp = IkaraApi.getRecording(helper.context, recording.recordingId);
        		
        		String vocalUrl = recordingTemp.vocalUrl;
        		if (vocalUrl != null)
        		{
        			String extension = params[1];
            		URL url = new URL(vocalUrl);
        		    URLConnection conection = url.openConnection();
        		    conection.connect();
        		    // this will be useful so that you can show a tipical 0-100% progress bar
        		    int lenghtOfFile = conection.getContentLength();
        		    // download the file
        		    InputStream input = new BufferedInputStream(url.openStream());
        		    OutputStream output = null;
        		    try
        		    {
        		    
        		    // Tries the suffixes 1 to 99 and stops at the first free name: with "Song
        		    // 1.mp3" present and "Song 2.mp3" absent, filePath ends in "Song 2.mp3". If
        		    // all 99 exist, the loop ends on 99 and that file is overwritten.
        		    for (int i=1; i < 100; i++)
        		    {
        		    	filePath = MainActivity.appDataPath + "recordings/" + recording.song.songName + " " + i + "." + extension;
        		    	if (!new File(filePath).exists())
        		    		break;
        		    }
        		    
        		    // The canonical parent must equal the recordings folder, otherwise the
        		    // IOException becomes the error shown. For example, the song name "a/b" gives
        		    // the parent ".../recordings/a" and fails the check.
        		    if (!isDirectlyInside(new File(MainActivity.appDataPath + "recordings/"), new File(filePath)))
        		    {
        		    	input.close();
        		    	throw new IOException("Invalid file name: " + recording.song.songName);
        		    }
        		    	
        		    
        		    // If the recordings folder does not exist, this throws FileNotFoundException,
        		    // and its message becomes the error shown.
        		    output = new FileOutputStream(filePath);

        		    byte data[] = new byte[1024];
        		    long total = 0;
        		    int count;
        		    while ((count = input.read(data)) != -1) {
        		        // Same percent rule as the song download: with a length of 4000 and 1000
        		        // bytes read, 25 is published; with an unknown length, nothing is
        		        // published.
        		        total += count;
        		        // publishing the progress....
        		        if (lenghtOfFile > 0)
        		        	publishProgress(new Integer[] { (int)(total*100/lenghtOfFile) });
        		        output.write(data, 0, count);
        		    }

        		    output.flush();
        		    }
        		    finally
        		    {
        		    	if (output != null)
        		    		output.close();
        		    	input.close();
        		    }
        		}
        		else
        		{
        			errorMessage = helper.context.getString(R.string.processing);
        		}
    		}
    		catch (Exception ex) 
    		{ 
    			// Every exception, runtime ones included, becomes the message; when getMessage is
    			// null, toString supplies at least the exception's class name.
    			errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
    		}	
    	}
    	return errorMessage;
    }
    
    /**
     * Compares canonical paths, so "." and ".." are resolved before the check, and a file in a
     * subfolder fails because only its immediate parent is compared.
     */
    private static boolean isDirectlyInside(final File folder, final File file) throws IOException
    {
    	File parent = file.getCanonicalFile().getParentFile();
    	return parent != null && parent.equals(folder.getCanonicalFile());
    }
}
