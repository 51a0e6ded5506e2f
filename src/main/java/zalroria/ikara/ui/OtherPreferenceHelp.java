/*
 * Shows a custom settings row whose help panel, when tapped, sets up the Hotline support SDK and
 * feeds it the current user's name, email and identifiers. It then opens the FAQ screen a second
 * later and, on a background thread, sends the push registration token. All user data is read from
 * MainActivity.currentUser and MainActivity.instance at tap time, so both must be set before the
 * row is used.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.freshdesk.hotline.Hotline;
import com.freshdesk.hotline.HotlineConfig;
import com.freshdesk.hotline.HotlineUser;

import java.util.HashMap;
import java.util.Map;

import zalroria.ikara.R;

public class OtherPreferenceHelp extends Preference {

    public OtherPreferenceHelp(Context context) {
        super(context);
    }

    public OtherPreferenceHelp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtherPreferenceHelp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout loginButtonPreference = (LinearLayout) inflater.inflate(R.layout.preference_other_help, parent, false);
        LinearLayout lnHelps = (LinearLayout) loginButtonPreference.findViewById(R.id.lnHelps);
        lnHelps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hotline is configured and initialised on every tap, before the user object is
                // fetched and updated below.
                HotlineConfig    hlConfig = new HotlineConfig("YOUR_HOTLINE_APP_ID", "YOUR_HOTLINE_APP_KEY");
                Hotline.getInstance(getContext()).init(hlConfig);
                HotlineUser user =  Hotline.getInstance(getContext()).getUser();
                // setName returns the same user, which is why setEmail can be chained onto it. A
                // null currentUser would throw here.
                user.setName(MainActivity.currentUser.name).setEmail(MainActivity.currentUser.email);
                Hotline.getInstance(getContext()).updateUser(user);
                // These extra properties go to Hotline as string pairs. The "deviceId" entry is
                // filled from the user's userId field.
                Map<String, String> userMeta = new HashMap<>();
                userMeta.put("deviceId", MainActivity.currentUser.userId);
                userMeta.put("facebookId", MainActivity.currentUser.facebookId);
                Hotline.getInstance(getContext()).updateUserProperties(userMeta);
                // Show the FAQs after a short delay
                Handler handler = new Handler();
                // The Handler is made on the click thread, so the runnable runs there after 1000
                // ms, which lets it open the FAQ screen.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Hotline.showFAQs(getContext());
                        // The token update runs on its own thread, off the UI thread, only after
                        // the FAQs have been requested. It reads
                        // MainActivity.instance.registrationId when the thread runs.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Hotline.getInstance(getContext()).updateGcmRegistrationToken(MainActivity.instance.registrationId);
                            }
                        }).start();
                    }
                }, 1000);
            }
        });
        return loginButtonPreference;
    }}
