/*
 * Lists other apps fetched from the server, leaving out the packages stored as a comma-separated
 * string under "exclusionApps" in the default preferences. The request goes out once from
 * onCreate. The list gets its adapter only when a response carrying apps arrives; on any other
 * outcome it stays empty. Both back controls close the screen.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.OtherAppsAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetHotAppsRequest;
import zalroria.ikara.serializable.GetHotAppsResponse;

public class OtherAppsActivity extends AppCompatActivity {



    /**
     * Null until a response with apps arrives; created there with the received list.
     */
    OtherAppsAdapter adapter;
    ListView listView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_apps);

        TextView tvActivityTitle = (TextView) findViewById(R.id.activity_title_tv);
        tvActivityTitle.setText(getResources().getString(R.string.other_apps));

        Button btnBack = (Button) findViewById(R.id.back_btn);
        RelativeLayout rlBtnBack = (RelativeLayout) findViewById(R.id.back_btn_rl);
        rlBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView)findViewById(R.id.list_apps);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String exclusionAppsString = mPrefs.getString("exclusionApps", "");
        // Splits the stored string on commas, e.g. "a,b" becomes [a, b], and copies the parts into
        // an ArrayList for the request.
        ArrayList<String> exclusionApps = new ArrayList<>(Arrays.asList(exclusionAppsString.split(",")));
        GetHotAppsRequest getHotAppsRequest = new GetHotAppsRequest();
        getHotAppsRequest.userId = Utils.getCachedDeviceId(this);
        getHotAppsRequest.platform = "ANDROID";
        getHotAppsRequest.language = AppConstants.language;
        getHotAppsRequest.exclusions = exclusionApps;

        // The request is serialized to JSON and signed before sending; enqueue returns at once and
        // the callback handles the result.
        Call<GetHotAppsResponse> call = Server.api.getOtherApps(DigitalSignature.sign(Utils.toJson(getHotAppsRequest)));
        call.enqueue(new retrofit2.Callback<GetHotAppsResponse>()
        {
            @Override
            public final void onResponse(Response<GetHotAppsResponse> response) {
                // Both the body and its apps must be present; otherwise no adapter is set.
                if (response.body() != null && response.body().apps != null) {
                    adapter = new OtherAppsAdapter(OtherAppsActivity.this, response.body().apps);
                    listView.setAdapter(adapter);
                }
            }

            // Failures are ignored; the list stays empty.
            @Override
            public final void onFailure(Throwable t) {

            }
        });
    }

}
