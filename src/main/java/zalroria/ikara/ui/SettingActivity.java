package zalroria.ikara.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.facebook.CallbackManager;

import zalroria.ikara.R;

/**
 * The settings screen: Facebook connection, play-through, other apps, help and version rows.
 * Facebook login results reach the dialog's callback through onActivityResult.
 */
public class SettingActivity extends BaseActivity {
    /**
     * Static, and replaced on every onCreate; FacebookConnectDialog registers its login callback
     * on it.
     */
    public static CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingFragment()).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static class SettingFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting_preferences);
        }
    }
}
