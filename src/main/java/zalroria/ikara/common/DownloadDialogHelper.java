/*
 * Starts vocal downloads and shows simple alert messages in the given Context; VocalDownloadTask
 * reads that context and calls showMessage on failure.
 */
package zalroria.ikara.common;

import android.app.AlertDialog;
import android.content.Context;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;

public final class DownloadDialogHelper  {
	
	Context context;
	
	public DownloadDialogHelper(Context context)
	{
		super();
		this.context  = context;
	}
    
    public final void downloadVocal(final Recording recording, final String saveFilename, final String extension) {
    	VocalDownloadTask downloadTask = new VocalDownloadTask(this, recording);
    	// The two strings become params[0] and params[1]; VocalDownloadTask requires exactly two
    	// and uses params[1] as the extension.
    	downloadTask.execute(new String[] { saveFilename, extension });        
    }
    
    
    protected final void showMessage(final String title, final String msg)
    {
		// The context must be able to show windows, such as an Activity, for the alert to appear.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNegativeButton(context.getString(R.string.ok), new DismissClickListener(this));
		builder.show();
    }
}
