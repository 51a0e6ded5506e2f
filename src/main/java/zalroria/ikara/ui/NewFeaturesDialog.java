/*
 * Borderless dialog announcing a feature, with a close button and a help button that dismisses it
 * and calls showFragment(11), so the context must be a MainActivity. The title id doubles as the
 * preference key suffix, and showOnce records that the dialog was shown before displaying it.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalroria.ikara.R;

public final class NewFeaturesDialog extends Dialog {
	public NewFeaturesDialog(final Context context, Integer titleId, Integer description) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.new_features_dialog,
				null);
		ImageButton close = (ImageButton) view.findViewById(R.id.closeImageButton);
		Button help = (Button) view.findViewById(R.id.linkToHelpButton);
		// When titleId is given, description must be non-null too, because it is unboxed to an int
		// here.
		if (titleId != null)
		{			
			((TextView) view.findViewById(R.id.textView1)).setText((int)titleId);
			((TextView) view.findViewById(R.id.textView2)).setText((int)description);
		}
		
		
		setContentView(view);
		
		close.setOnClickListener(new android.view.View.OnClickListener() {

			public final void onClick(View v) {
				dismiss();
			}
		});
		
		help.setOnClickListener(new android.view.View.OnClickListener() {

			public final void onClick(View v) {
				dismiss();
				((MainActivity)context).showFragment(11);
			}
		});
		
		this.featureKey = titleId;
		this.context = context;

	}

    private Integer featureKey = null;
    private Context context = null;

    /**
     * Commits "instruction" plus the key as true before showing; with a null titleId the key is
     * "instructionnull". commit writes synchronously.
     */
    public final void showOnce() {
		SharedPreferences.Editor prefsEditor = PreferenceManager
		.getDefaultSharedPreferences(this.context).edit();
		prefsEditor.putBoolean("instruction"
		+ this.featureKey, true);
		prefsEditor.commit();
		show();
	}
}
