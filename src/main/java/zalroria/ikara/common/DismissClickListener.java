/*
 * Button listener for DownloadDialogHelper's message dialog; onClick does nothing, so the button
 * only lets the dialog close.
 */
package zalroria.ikara.common;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
	final DownloadDialogHelper owner;
     DismissClickListener(DownloadDialogHelper dialoghelper)
    {
        super();
    	owner = dialoghelper;
    }
    public final void onClick(final DialogInterface dialog, final int which){}
}
