/*
 * Replaces the default settings row with a custom layout that shows the Facebook connection state.
 * The text and button image depend on whether MainActivity.currentUser.facebookId is set, and the
 * arrow or connecting image depends on MainActivity.connecting. Both the button and the whole row
 * open a FacebookConnectDialog. The state is read only when the row's view is created.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zalroria.ikara.R;

public class ConnectFacebookPreference extends Preference {
    public ConnectFacebookPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ConnectFacebookPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConnectFacebookPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view built by the superclass is discarded and the custom layout is returned instead.
        // Inflating with attachToRoot false takes layout params from the parent without adding the
        // view to it.
        super.onCreateView(parent);
        RelativeLayout loginButtonPreference = (RelativeLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.connect_facebook_preference, parent, false);
        ImageView loginButton = (ImageView) loginButtonPreference.findViewById(R.id.btnLogin);
        RelativeLayout rlLogin = (RelativeLayout) loginButtonPreference.findViewById(R.id.rlLogin);
        TextView tvStatus = (TextView) loginButtonPreference.findViewById(R.id.tvStatus);
        // A non-null Facebook id counts as connected, so the row offers to disconnect.
        if (MainActivity.currentUser.facebookId != null) {
            tvStatus.setText(getContext().getText(R.string.disconnect_facebook));
            loginButton.setBackgroundResource(R.drawable.btn_logout);
        } else {
            tvStatus.setText(getContext().getText(R.string.connect_facebook));
            loginButton.setBackgroundResource(R.drawable.btn_login);
        }
        ImageView imgConnect = (ImageView) loginButtonPreference.findViewById(R.id.imgConnect);
        if (MainActivity.connecting) {
            imgConnect.setBackgroundResource(R.drawable.bg_button_connecting);
        } else {
            imgConnect.setBackgroundResource(R.drawable.ic_arrow_right);
        }

        // The button and the surrounding row share the same action, so a tap anywhere on the row
        // opens the dialog.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FacebookConnectDialog(getContext()).show();
            }
        });
        rlLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FacebookConnectDialog(getContext()).show();
            }
        });
        return loginButtonPreference;
    }
}
