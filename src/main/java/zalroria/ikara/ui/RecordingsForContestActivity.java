package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.SelectRecordingForContestViewRowAdapter;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Contest;
import zalroria.ikara.serializable.GetRecordingsForContestRequest;
import zalroria.ikara.serializable.MyRecordingsForContestResponse;

/**
 * Lists the user's recordings for the contest given as JSON in the "contest" extra; each row adds
 * its recording to the contest or removes it, and the screen closes after the reply.
 */
public class RecordingsForContestActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private ListView listView;
    private SelectRecordingForContestViewRowAdapter adapter;
    private Contest contest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contest);
        contest = Utils.fromJson(Contest.class, getIntent().getStringExtra("contest"));

        TextView tv = (TextView) findViewById(R.id.txt_header);
        tv.setText(contest.name);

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

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        listView = (ListView) findViewById(R.id.lst_recordings);
        adapter = new SelectRecordingForContestViewRowAdapter(this, contest);
        listView.setAdapter(adapter);
        loadRecordings();
    }

    private void loadRecordings() {
        progressBar.setVisibility(View.VISIBLE);
        GetRecordingsForContestRequest request = new GetRecordingsForContestRequest();
        request.userId = Utils.getCachedDeviceId(this);
        request.language = AppConstants.language;
        request.platform = "ANDROID";
        request.facebookId = MainActivity.currentUser.facebookId;
        request.contestId = contest.contestId;
        Callback<MyRecordingsForContestResponse> callback = new Callback<MyRecordingsForContestResponse>() {

            @Override
            public final void onResponse(Response<MyRecordingsForContestResponse> response) {
                if (response.body() != null) {
                    adapter.setRecordings(response.body().recordings);
                }
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public final void onFailure(Throwable t) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        };
        Server.api.myRecordingsForContest(DigitalSignature2.sign(Utils.toJson(request))).enqueue(callback);
    }
}
