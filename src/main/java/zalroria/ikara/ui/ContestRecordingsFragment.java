/*
 * Shows the recordings entered in one contest and loads them from the server one page at a time.
 * onCreateView reads the Contest from the fragment arguments, wires the adapter and the scroll
 * listener, and then starts the first load. Each signed request's recordings are merged into the
 * static cachedResponse, and the adapter is pointed at that object again. pageCount decides
 * whether the cursor kept in Server.contestResponse is sent. isLoading and pageSize decide when
 * EndlessScrollListener may request the next page.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.RecordingsForContestViewRowAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Contest;
import zalroria.ikara.serializable.GetRecordingsForContestRequest;
import zalroria.ikara.serializable.GetRecordingsForContestResponse;
import zalroria.ikara.serializable.Recording;

public class ContestRecordingsFragment extends Fragment {

    private Context context;
    private ListView listView;
    private RecordingsForContestViewRowAdapter adapter;
    /**
     * Starts true, is set true again by every load, and is set false when a response or failure
     * arrives; onScroll requests a page only while it is false.
     */
    private boolean isLoading = true;
    private ProgressBar progressBar;
    /**
     * Static, so its lists outlive this fragment and every instance adds to the same lists;
     * duplicates are skipped with contains, which depends on Recording.equals.
     */
    public static GetRecordingsForContestResponse cachedResponse = new GetRecordingsForContestResponse();
    /**
     * Holds the size of the last page received; a value of 20 means the page was full and more may
     * follow, so a page of 13 stops further scroll loads.
     */
    public int pageSize = 20;
    /**
     * Counts the responses that carried a recordings list; once it is above zero, requests send a
     * cursor.
     */
    public int pageCount = 0;
    private Contest contest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        Bundle b = getArguments();
        // Precondition: the arguments must hold a Serializable Contest under "contest".
        contest = (Contest) b.getSerializable("contest");

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.recordings_contest_fragment, null);

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        listView = (ListView)view.findViewById(R.id.list);
        adapter = new RecordingsForContestViewRowAdapter(context);
        adapter.setContest(contest);
        // When the adapter reports a removed recording, it is bound to cachedResponse again.
        adapter.setLeaveContestListener(new RecordingsForContestViewRowAdapter.LeaveContestListener() {
            @Override
            public final void onRecordingRemoved() {
                refreshAdapter();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new EndlessScrollListener());
        loadRecordings(contest);

        return view;
    }

    public final void loadRecordings(Contest contest) {
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        GetRecordingsForContestRequest getRecordingsForContestRequest = new GetRecordingsForContestRequest();
        getRecordingsForContestRequest.userId = Utils.getCachedDeviceId(context);
        getRecordingsForContestRequest.contestId = contest.contestId;
        getRecordingsForContestRequest.facebookId = MainActivity.currentUser.facebookId;
        getRecordingsForContestRequest.language = AppConstants.language;
        // The first page is requested without a cursor, and later pages continue from the cursor
        // of the last response stored in the shared Server.contestResponse.
        if (pageCount > 0)
            getRecordingsForContestRequest.cursor = Server.contestResponse.cursor;
        // The request is serialized to JSON and signed before it is sent; enqueue runs it
        // asynchronously, and the callbacks below update the views.
        Call<GetRecordingsForContestResponse> call = Server.api.getRecordingsForContest(DigitalSignature2.sign(Utils.toJson(getRecordingsForContestRequest)));
        call.enqueue(new Callback<GetRecordingsForContestResponse>() {
            @Override
            public void onResponse(Response<GetRecordingsForContestResponse> response) {
                if (response.body() != null) {
                    // Kept globally so the next page can read its cursor; both lists are also
                    // passed to Server.cacheRecordings.
                    Server.contestResponse = response.body();
                    Server.cacheRecordings(Server.contestResponse.recordings);
                    Server.cacheRecordings(Server.contestResponse.myRecordings);
                }
                // The user's own recordings are already entered in the contest.
                if (response.body() != null && response.body().myRecordings != null) {
                    for (Recording m : response.body().myRecordings) {
                        m.contestStatus = "ADDED";
                    }
                }
                if (response.body() != null && response.body().recordings != null) {
                    // Records how full this page was; for example, 20 items leave paging on, and 7
                    // turn it off.
                    pageSize = response.body().recordings.size();
                    for (Recording m : response.body().recordings) {
                        if (!cachedResponse.recordings.contains(m)) {
                            cachedResponse.recordings.add(m);
                        }
                    }

                    if (response.body().myRecordings != null) {
                        for (Recording m : response.body().myRecordings) {
                            if (!cachedResponse.myRecordings.contains(m)) {
                                cachedResponse.myRecordings.add(m);
                            }
                        }
                    }
                    adapter.setRecordingsResponse(cachedResponse);
                    // Only responses that carry a recordings list advance pageCount, so after a
                    // body without one the next request is still treated as the same page.
                    pageCount++;
                }
                // Both the success and failure paths clear the flag and hide the spinner, so
                // scrolling can trigger another load.
                isLoading = false;
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(Throwable t) {
                isLoading = false;
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    private class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int threshold = 10;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        // Loads the next page near the end of the list while the last page came back full.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!isLoading) {
                // Loads when at most threshold items lie below the visible window; for example, 40
                // items, 8 visible and the first at 22 give 32 <= 32, so the next page is
                // requested.
                if (totalItemCount - visibleItemCount <= threshold + firstVisibleItem) {
                    if (pageSize == 20) {
                        loadRecordings(contest);
                    }
                }
            }
        }
    }

    /**
     * Binds the adapter to the shared cachedResponse again so that it shows the current lists.
     */
    public final void refreshAdapter() {
        adapter.setRecordingsResponse(cachedResponse);
    }
}
