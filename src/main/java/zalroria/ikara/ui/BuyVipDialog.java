/*
 * Shows a title-less popup listing VIP purchase options from BuyVipViewRowAdapter, which receives
 * this dialog as well as the context. A static flag blocks further instances while one is on
 * screen.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import zalroria.ikara.R;
import zalroria.ikara.adapter.BuyVipViewRowAdapter;

public class BuyVipDialog extends Dialog {		
	// Shared across instances so only one dialog is shown at a time
	private static boolean showing = false;	

	public BuyVipDialog(Context context) {
		super(context);
		

		// requestWindowFeature has to run before setContentView, so it comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCanceledOnTouchOutside(true);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.popup_menu, null);

		ListView listView = (ListView) dialogLayout.findViewById(R.id.menuListView);		
		
		listView.setAdapter(new BuyVipViewRowAdapter(context, this));
		
		setContentView(dialogLayout);	
	}
	
	@Override
	public void show() {	
		// A show call made while another instance is up is silently ignored, so the caller's new
		// dialog never appears.
		if (showing == false) {
			super.show();
			showing = true;
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		showing = false;
	}  	

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Also clears the flag when the window is removed without dismiss being called.
		showing = false;
	}
}
