/*
 * Replaces the default settings row with a custom inflated layout whose inner panel opens
 * OtherAppsActivity when tapped.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zalroria.ikara.R;

public class OtherPreference extends Preference {

    public OtherPreference(Context context) {
        super(context);
    }

    public OtherPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtherPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The base class builds its own row here, but that view is discarded and the inflated
        // layout returned below is what the list shows.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing false still gives the new view the parent's layout params, but leaves attaching
        // it to the list that receives the returned view.
        LinearLayout loginButtonPreference = (LinearLayout) inflater.inflate(R.layout.preference_other, parent, false);
        LinearLayout lnHotApp = (LinearLayout) loginButtonPreference.findViewById(R.id.lnHotApp);
        lnHotApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started from the preference's own context each time the panel is
                // tapped.
                Intent intent = new Intent(getContext(), OtherAppsActivity.class);
                getContext().startActivity(intent);
            }
        });
        return loginButtonPreference;
    }}
