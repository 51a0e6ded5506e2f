/*
 * Shows a settings row that toggles the playthrough feature, which is held in the static
 * MainActivity flags playthroughEnabled and playthroughTickVisible. Each change is also saved
 * under the key "isPlaythough" in the default shared preferences. When the feature is off, a tap
 * opens a dialog warning (in Vietnamese) that it only works well on devices with low-latency
 * audio. Enable turns both flags on and shows the tick, while Cancel turns both off. When the
 * feature is on, a tap turns it off at once.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zalroria.ikara.R;

public class PlayThroughtPreference extends Preference {

    public PlayThroughtPreference(Context context) {
        super(context);
    }

    public PlayThroughtPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayThroughtPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // btnTickPlaythrought is final so the nested click listeners can change its visibility.
        final LinearLayout loginButtonPreference = (LinearLayout) inflater.inflate(R.layout.preference_play_throught, parent, false);
        RelativeLayout lnHotApp = (RelativeLayout) loginButtonPreference.findViewById(R.id.lnHotApp);
        final Button btnTickPlaythrought = (Button) loginButtonPreference.findViewById(R.id.btnTickPlaythrought);
        // The tick follows playthroughTickVisible as it stands when this row view is created, not
        // playthroughEnabled.
        if(MainActivity.playthroughTickVisible){
            btnTickPlaythrought.setVisibility(View.VISIBLE);
        }else {
            btnTickPlaythrought.setVisibility(View.GONE);
        }
        lnHotApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainActivity.playthroughEnabled) {
                    // A new untitled dialog is built on every tap made while the feature is off.
                    final Dialog   dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.layout_dialog_request_play_throught);
                    TextView txtId =(TextView) dialog.findViewById(R.id.txtMessage1);
                   txtId.setText("Chức năng này chỉ hoạt động tốt trong các thiết bị hỗ trợ ÂM THANH ĐỖ TRỄ THẤP. Bạn có chắc muốn bật tính năng này không?");
                    final  Button btnOk = (Button) dialog.findViewById(R.id.btnEnable);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both flags move together, and apply writes the value to disk
                            // asynchronously.
                            MainActivity.playthroughEnabled = true;
                            MainActivity.playthroughTickVisible = true;
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            editor.putBoolean("isPlaythough",MainActivity.playthroughEnabled);
                            editor.apply();
                            // Updating the tick here makes the row reflect the change without
                            // waiting for it to be rebuilt.
                            btnTickPlaythrought.setVisibility(View.VISIBLE);
                            dialog.dismiss();
                        }
                    });
                    Button   btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel keeps the feature off and still saves false under the same
                            // key.
                            MainActivity.playthroughEnabled = false;
                            MainActivity.playthroughTickVisible = false;
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            editor.putBoolean("isPlaythough",MainActivity.playthroughEnabled);
                            editor.apply();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }else {
                    // Turning the feature off needs no confirmation. The flags, the tick and the
                    // stored value are all cleared in one step.
                    MainActivity.playthroughEnabled = false;
                    MainActivity.playthroughTickVisible = false;
                    btnTickPlaythrought.setVisibility(View.GONE);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    editor.putBoolean("isPlaythough",MainActivity.playthroughEnabled);
                    editor.apply();
                }

            }
        });
        return loginButtonPreference;
    }}
