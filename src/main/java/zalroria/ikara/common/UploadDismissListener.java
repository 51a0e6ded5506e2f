/*
 * Button listener for S3Uploader's message dialog; onClick does nothing, so the button only closes
 * the dialog.
 */
package zalroria.ikara.common;

import android.content.DialogInterface;

final class UploadDismissListener implements DialogInterface.OnClickListener
{
	final S3Uploader owner;
     UploadDismissListener(S3Uploader s3uploader)
    {
        super();
    	owner = s3uploader;
    }
    public final void onClick(final DialogInterface dialog, final int which){}
}
