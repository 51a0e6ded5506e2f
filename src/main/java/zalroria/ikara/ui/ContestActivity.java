/*
 * Lists contests in a ListView through a ContestsAdapter. On each resume it uses the static
 * cachedResponse if it is set. Otherwise it sends a signed GetContestsRequest and, on a non-null
 * body, stores the body in the cache and hands it to the adapter. Nothing in this class resets the
 * cache, so once a load succeeds later resumes reuse it without asking the server.
 * ContestDetailsFragment edits contest statuses inside this cache.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.ContestsAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetContestsRequest;
import zalroria.ikara.serializable.GetContestsResponse;

public class ContestActivity extends AppCompatActivity {
    ProgressBar progressBar;
    /**
     * Static, so it outlives this activity and is shared with ContestDetailsFragment, which
     * updates statuses in its lists after a join.
     */
    public static GetContestsResponse cachedResponse = null;
    private Integer savedScrollTop;
    ContestsAdapter adapter;
    private ListView listView;
    private TextView headerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contest);

        TextView tv = (TextView) findViewById(R.id.txt_header);
        tv.setText(getResources().getString(R.string.contest));

        RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Button backBtn = (Button) findViewById(R.id.btn_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.header_contest, null);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        listView = (ListView) findViewById(R.id.lst_recordings);
        // This text view comes from the separately inflated header view, not from the activity
        // layout.
        headerText = (TextView) view.findViewById(R.id.user_header_text);
        adapter = new ContestsAdapter(ContestActivity.this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A progress bar is shown only while a network load is running.
        if (cachedResponse == null) {
            progressBar.setVisibility(View.VISIBLE);
            GetContestsRequest request = new GetContestsRequest();
            request.userId = Utils.getCachedDeviceId(this);
            request.language = AppConstants.language;
            request.platform = "ANDROID";
            request.gmt = Utils.getTimeZoneOffsetHours();
            request.facebookId = MainActivity.currentUser.facebookId;
            Callback<GetContestsResponse> callback = new Callback<GetContestsResponse>() {

                @Override
                public final void onResponse(Response<GetContestsResponse> response) {
                    // A null body, which Retrofit gives for a non-success response, leaves the
                    // cache null, so the next resume tries again. The progress bar is hidden
                    // either way.
                    if (response.body() != null) {
                        cachedResponse = response.body();
                        adapter.setContests(response.body());
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public final void onFailure(Throwable t) {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(ContestActivity.this, "Could not load contests. Please try again.", Toast.LENGTH_SHORT).show();
                }
            };
            // The request is serialised to JSON and passed through DigitalSignature2.sign before
            // sending. enqueue runs the call asynchronously and delivers the result to the
            // callback.
            Server.api.getContests(DigitalSignature2.sign(Utils.toJson(request))).enqueue(callback);
        } else {
            // Cached data is shown at once, with no progress bar and no refresh from the server.
            adapter.setContests(cachedResponse);
        }
    }


    @Override
    public void onDestroy() {
        // Records the top offset of the first visible row, or 0 when the list has no children.
        View v = listView.getChildAt(0);
        savedScrollTop = (v == null) ? 0 : v.getTop();

        super.onDestroy();
    }
}
