/*
 * Loads the ask-for-duet recordings of the user passed in the fragment arguments and shows them in
 * a RecyclerView that pages as it is scrolled. The first request waits until the fragment is both
 * visible and hinted visible to the user, and a flag stops that initial request from being
 * repeated. Each response appends its recordings, stores its cursor for the next page and updates
 * the empty-state text, and an empty page marks the adapter as complete. The fragment also reports
 * its list to SmoothAppBarLayout so the app bar offset follows the list's scrolling.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout;
import me.henrytao.smoothappbarlayout.base.ObservableFragment;
import me.henrytao.smoothappbarlayout.base.Utils;

import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.GetAsk4DuetRecordingAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.Server;
import zalroria.ikara.serializable.GetAsk4DuetRecordingsRequest;
import zalroria.ikara.serializable.GetAsk4DuetRecordingsResponse;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.User;

public class GetAsk4DuetRecordingsFragment extends Fragment implements ObservableFragment {

    private RecyclerView
            recyclerView;
    TextView
            emptyTextView;
    private Context
            context;
    public ArrayList<Recording>
            recordings = new ArrayList<>();
    private GetAsk4DuetRecordingAdapter
            adapter;
    private int
            pageCount = 0;
    /**
     * Size of the last page that arrived; zero before any page, after an empty page or after a
     * failure on the first page, and zero stops the scroll listener from loading.
     */
    public long
            lastPageSize = 0;
    /**
     * Source of the cursor for every page after the first; it is replaced by each response that
     * has a body.
     */
    private GetAsk4DuetRecordingsResponse lastResponse;
    public boolean
            loading;
    /**
     * The next page is requested when fewer than about this many rows remain beyond the visible
     * range.
     */
    private int prefetchThreshold = 10;
    /**
     * Set once the first load has been issued, so later visibility hints do not request the first
     * page again.
     */
    private boolean dataRequested = false;
    /**
     * Comes from the "user" serializable argument; loadRecordings reads its facebookId, so the
     * argument must be present.
     */
    User user;


    @Override
    public View getScrollTarget() {
        // The RecyclerView is what the app bar follows; it is null until onCreateView runs.
        return recyclerView;
    }

    /**
     * Keeps the app bar offset in sync with this fragment's scroll target.
     */
    @Override
    public boolean onOffsetChanged(SmoothAppBarLayout smoothAppBarLayout, View target, int verticalOffset) {
        return Utils.syncOffset(smoothAppBarLayout, target, verticalOffset, getScrollTarget());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context is taken from the static UserActivity.context rather than from the
        // fragment's host.
        context = UserActivity.context;
        View v = inflater.inflate(R.layout.fragment_recordings, container, false);

        emptyTextView = (TextView) v.findViewById(R.id.emptyTextView);
        recyclerView = (RecyclerView) v.findViewById(R.id.media_rec_list);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addOnScrollListener(new EndlessScrollListener());
        // The adapter shares the recordings list, so appending to it followed by
        // notifyDataSetChanged is enough to show new rows.
        adapter = new GetAsk4DuetRecordingAdapter(context, recordings);
        Bundle bundle = getArguments();
        if (bundle != null) {
            user = (User) bundle.getSerializable("user");
        }
        recyclerView.setAdapter(adapter);
        // A rebuilt view with no kept recordings starts paging again from the first cursor.
        if (recordings.isEmpty()) pageCount = 0;
        return v;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible is false until the view is attached and shown, so a hint that arrives earlier
        // does nothing, and dataRequested stays false so a later hint can still load.
        if (isVisible()) {
            if (isVisibleToUser) {
                if (!dataRequested) {
                    dataRequested = true;
                    loadRecordings();
                }
            }
        }
    }

    protected final void loadRecordings() {

        loading = true;

        GetAsk4DuetRecordingsRequest request = new GetAsk4DuetRecordingsRequest();
        // The request's userId is filled with the shown user's facebookId, not the device id.
        request.userId = user.facebookId;
        request.language = AppConstants.language;
        // Only the first page goes without a cursor; later pages use the cursor of the last stored
        // response.
        if (pageCount > 0) request.cursor = lastResponse.cursor;

        Server.api.getAsk4DuetRecordings(
                zalroria.ikara.common.DigitalSignature2.sign(zalroria.ikara.common.Utils.toJson(request))
        ).enqueue(new retrofit2.Callback<GetAsk4DuetRecordingsResponse>() {
            @Override
            public final void onResponse(Response<GetAsk4DuetRecordingsResponse> response) {
                // The cursor is stored even when the recordings list is null, but the page counter
                // advances only when recordings are present.
                if (response.body() != null) lastResponse = response.body();

                if (response.body() != null && response.body().recordings != null) {
                    lastPageSize = response.body().recordings.size();
                    for (Recording recording : response.body().recordings) {
                        // Recordings are appended without any duplicate check, unlike the user
                        // lists.
                        recordings.add(recording);
                    }
                    // An empty page tells the adapter that loading has finished.
                    if (lastPageSize == 0)
                        adapter.setLoadingComplete();
                    adapter.notifyDataSetChanged();
                    pageCount += 1;
                }

                loading = false;

                if (recordings.size() != 0) {
                    emptyTextView.setVisibility(View.GONE);
                } else {
                    emptyTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void onFailure(Throwable t) {
                // A failure before any page has arrived also marks loading as complete, while a
                // failure after a non-empty page leaves paging open for a retry.
                if (lastPageSize == 0)
                    adapter.setLoadingComplete();

                loading = false;

                if (recordings.size() != 0) {
                    emptyTextView.setVisibility(View.GONE);
                } else {
                    emptyTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private class EndlessScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int totalItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).getItemCount();
            int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            // This holds the last visible position, not a count. Example: 25 items, first 5, last
            // 12 gives 25-12=13 <= 10+5=15, so the next page is requested.
            int visibleItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

            if (!loading && totalItems - visibleItemCount <= prefetchThreshold + firstVisibleItem && lastPageSize != 0) {
                loadRecordings();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }
}
