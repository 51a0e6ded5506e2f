/*
 * Lists the users behind one kind of event on a recording, with the event type passed in by the
 * caller, loading them page by page from the server as the user scrolls. onCreate reads the
 * recording id, total count and type from the intent, wires up an adapter and a footer, and starts
 * the first load when the total is non-zero. EndlessScrollListener starts a LoadData task near the
 * end of the list; LoadData appends new users, advances pageIndex and rewrites the footer with how
 * many remain. The loading flag and lastPageSize, shared by both, prevent overlapping loads and
 * stop paging once a short page arrives.
 */
package zalroria.ikara.ui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.adapter.RecordingEventDetailsAdapter;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRecordingEventDetailsResponse;
import zalroria.ikara.serializable.User;

@SuppressLint("SetJavaScriptEnabled")
public class RecordingEventDetailsActivity extends AppCompatActivity {

    private RecordingEventDetailsAdapter adapter;
    /**
     * Page number sent with the next request, starting at 0. It advances only after a non-null
     * response, so a failed page is requested again on the next scroll.
     */
    private int pageIndex;
    /**
     * Total count passed by the caller; it is used for the footer text and to skip the first load
     * when it is zero.
     */
    private long totalEvents;
    private String recordingId;
    private String eventType;
    /**
     * True from onPreExecute until onPostExecute, so scrolling cannot start a second request in
     * the meantime.
     */
    private boolean loading = false;
    /**
     * Accumulates the users from every page; the adapter is given this list again after each page.
     */
    private ArrayList<User> users = new ArrayList<User>();
    /**
     * Size of the last page received. It starts at 20 so the first scroll can load, and any page
     * shorter than 20 ends paging for the rest of the activity's life.
     */
    private int lastPageSize = 20;
    private String eventLabel = null;
    private TextView footerText = null;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Restored from the saved state bundle; only the first position is applied, and only when both
     * values are present.
     */
    private Integer savedFirstPosition;
    private Integer savedTopOffset;
    private boolean needsInitialLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys are written together in onSaveInstanceState, so checking one of them is
        // enough.
        if (savedInstanceState != null && savedInstanceState.containsKey("savedFirstPosition")) {
            savedFirstPosition = savedInstanceState.getInt("savedFirstPosition");
            savedTopOffset = savedInstanceState.getInt("savedTopOffset");
        }

        Bundle myBundle = this.getIntent().getExtras();
        recordingId = myBundle.getString("recordingId");
        totalEvents = myBundle.getLong("totalEvent");
        eventType = myBundle.getString("type");
        setContentView(R.layout.recording_event_details_activity);
        Button buttonClose = (Button) findViewById(R.id.action_bar_button_close);
        TextView tvTitle = (TextView) findViewById(R.id.action_bar_title);
        tvTitle.setText(eventType);
        ((RelativeLayout) findViewById(R.id.action_bar_back_group)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.recording_event_details_activity_progressBar);
        listView = (ListView) findViewById(R.id.recording_event_details_activity_listView);
        adapter = new RecordingEventDetailsAdapter(this);
        listView.setAdapter(adapter);
        View footerView = getLayoutInflater().inflate(R.layout.loading_message_footer, null);
        footerText = (TextView) footerView.findViewById(R.id.loading_message_footer_text);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new EndlessScrollListener());
        // eventLabel stays null for any type other than these three.
        if (eventType.equals("LIKE"))
            eventLabel = getResources().getString(R.string.event_likes);
        if (eventType.equals("COMMENT"))
            eventLabel = getResources().getString(R.string.event_comments);
        if (eventType.equals("VIEW"))
            eventLabel = getResources().getString(R.string.event_views);

        // needsInitialLoad is always true in a fresh onCreate, so in practice the first request
        // depends only on a non-zero total.
        if (needsInitialLoad && totalEvents != 0) {
            needsInitialLoad = false;
            new LoadData().execute(pageIndex);
        }
        // The adapter is given the shared list now, before the first page arrives.
        adapter.setUsers(users);
        if (null != savedFirstPosition && null != savedTopOffset) {
            listView.setSelection(savedFirstPosition);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class EndlessScrollListener implements AbsListView.OnScrollListener {

        /**
         * How many rows from the end of the list trigger a request for the next page.
         */
        private int visibleThreshold = 10;

        public EndlessScrollListener() {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Load the next page when close to the end and the last page was full.
            if (!RecordingEventDetailsActivity.this.loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + this.visibleThreshold)
                    && RecordingEventDetailsActivity.this.lastPageSize == 20) {
                // Example: with 20 users plus the footer, totalItemCount is 21; showing 8 rows
                // starting at position 3 gives 21 - 8 = 13 <= 3 + 10, so the page at pageIndex is
                // requested.
                new LoadData().execute(RecordingEventDetailsActivity.this.pageIndex);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

    }

    private class LoadData extends AsyncTask<Integer, Integer, GetRecordingEventDetailsResponse> {

        @Override
        protected GetRecordingEventDetailsResponse doInBackground(Integer... params) {
            return fetchEventDetails();
        }

        @Override
        protected void onPostExecute(GetRecordingEventDetailsResponse response) {
            super.onPostExecute(response);
            // A null response, meaning the call threw, or a null user list leaves pageIndex and
            // lastPageSize unchanged, so the same page is retried.
            if (response != null && response.users != null) {
                RecordingEventDetailsActivity.this.lastPageSize = response.users.size();
                for (User user : response.users) {
                    // indexOf relies on User's equals, so a user already added from an earlier
                    // page is not added twice.
                    if (RecordingEventDetailsActivity.this.users.indexOf(user) < 0)
                        RecordingEventDetailsActivity.this.users.add(user);
                }
                RecordingEventDetailsActivity.this.adapter.setUsers(RecordingEventDetailsActivity.this.users);
                RecordingEventDetailsActivity.this.pageIndex++;
                // If there are no users at all, the footer shows the total, or the "none" text
                // when the total is zero. Otherwise it shows the remaining count, so a total of 45
                // with 20 loaded shows 25 more, and it is cleared when nothing remains.
                if (RecordingEventDetailsActivity.this.users.size() == 0) {
                    if (RecordingEventDetailsActivity.this.totalEvents != 0)
                        footerText.setText(String.format(getResources().getString(R.string.event_total),
                                RecordingEventDetailsActivity.this.totalEvents, eventLabel));
                    else
                        footerText.setText(String.format(getResources().getString(R.string.event_none), eventLabel));
                } else if ((RecordingEventDetailsActivity.this.totalEvents - RecordingEventDetailsActivity.this.users.size()) > 0)
                    footerText
                            .setText(String.format(getResources().getString(R.string.event_more),
                                    RecordingEventDetailsActivity.this.totalEvents - RecordingEventDetailsActivity.this.users.size(), eventLabel));
                else
                    footerText.setText("");

            }
            // Reset on every outcome so that a later scroll can trigger another attempt.
            RecordingEventDetailsActivity.this.loading = false;

            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        private GetRecordingEventDetailsResponse fetchEventDetails() {
            GetRecordingEventDetailsResponse response = null;
            try {
                // Runs on the background thread; any exception is logged and becomes a null
                // result.
                response = Server.getRecordingEventDetails(RecordingEventDetailsActivity.this, RecordingEventDetailsActivity.this.recordingId,
                        RecordingEventDetailsActivity.this.eventType, RecordingEventDetailsActivity.this.pageIndex);
            } catch (Exception e) {
                Utils.logException(e);
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work starts, so the scroll listener sees
            // it at once.
            RecordingEventDetailsActivity.this.loading = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the first visible row and its top offset, which onCreate reads back after the
        // activity is recreated.
        outState.putInt("savedFirstPosition", this.listView.getFirstVisiblePosition());
        View first = this.listView.getChildAt(0);
        outState.putInt("savedTopOffset", (first != null) ? first.getTop() : 0);
    }

    @Override
    public void onDestroy() {
        // save scroll position first
        this.savedFirstPosition = this.listView.getFirstVisiblePosition();
        // Child 0 is the first visible row; when the list has no children, the offset is taken as
        // 0.
        View v = this.listView.getChildAt(0);
        this.savedTopOffset = (v != null) ? v.getTop() : 0;
        super.onDestroy();
    }
}
