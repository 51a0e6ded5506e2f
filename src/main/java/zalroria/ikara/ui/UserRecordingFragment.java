/*
 * Lists one user's recordings in a grid, fetched page by page from the server. onCreateView takes
 * the user from its arguments, attaches an adapter over the recordings list and asks for the first
 * page; the scroll listener asks for further pages near the end of the list. Each reply appends
 * the recordings not already listed, keeps its cursor for the next request, and passes any user it
 * carries to UserActivity.bindUser through the static context. The loading flag stops overlapping
 * requests, and a page with zero recordings ends paging.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zalroria.ikara.R;

import java.util.ArrayList;

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout;
import me.henrytao.smoothappbarlayout.base.ObservableFragment;
import me.henrytao.smoothappbarlayout.base.Utils;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.adapter.UserRecordingsViewRowAdapter;
import zalroria.ikara.common.AutofitRecyclerView;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.serializable.GetRecordingsRequest;
import zalroria.ikara.serializable.GetRecordingsResponse;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.User;

public class UserRecordingFragment extends Fragment implements ObservableFragment {
    private Context context;
    private User user;
    private AutofitRecyclerView recyclerView;
    private UserRecordingsViewRowAdapter adapter;
    /**
     * Counts replies that carried a recordings list; while it is 0, requests go out without a
     * cursor.
     */
    private int page;
    private boolean firstLoad = true;
    private ArrayList<Recording> recordings = new ArrayList<Recording>();
    private boolean loading = false;
    /**
     * Starts at 20 so the scroll listener isn't blocked before the first reply; it becomes 0 only
     * when a reply has an empty list, which stops paging.
     */
    private int lastPageSize = 20;
    private GetRecordingsResponse lastResponse;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Taken from the static field and later cast to UserActivity in onResponse, so this
        // fragment assumes that activity hosts it.
        context = UserActivity.context;
        final View rootView = inflater.inflate(R.layout.autofit_list_grid, container, false);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.user = (User) bundle.getSerializable("user");
        }

        this.recyclerView = (AutofitRecyclerView) rootView.findViewById(R.id.recycler_recordings);

        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.addOnScrollListener(new EndlessScrollListener());
        this.recyclerView.addItemDecoration(new VerticalSpaceItemDecoration());
        adapter = new UserRecordingsViewRowAdapter(context, recordings);
        this.recyclerView.setAdapter(adapter);

        // Runs whenever the view is created; the recordings list outlives the view, so entries
        // from a reload are filtered against those already held.
        loadRecordings();
        return rootView;
    }

    @Override
    public View getScrollTarget() {
        return this.recyclerView;
    }

    @Override
    public boolean onOffsetChanged(SmoothAppBarLayout smoothAppBarLayout, View scrollTab, int verticalOffset) {
        return Utils.syncOffset(smoothAppBarLayout, scrollTab, verticalOffset, getScrollTarget());
    }

    protected final void loadRecordings() {
        loading = true;
        GetRecordingsRequest getRecordingsRequest = new GetRecordingsRequest();
        getRecordingsRequest.userId = zalroria.ikara.common.Utils.getCachedDeviceId(context);
        // Needs user set, which the hosting adapter's getItem supplies through the arguments
        // bundle.
        getRecordingsRequest.ownerKey = this.user.userId;
        getRecordingsRequest.ownerFacebookId = this.user.facebookId;
        getRecordingsRequest.language = AppConstants.language;

        // The first page sends no cursor. Later pages resume from the cursor of the last response
        // received by this fragment.
        if (page > 0) {
            if (lastResponse != null) {
                getRecordingsRequest.cursor = lastResponse.cursor;
            }
        }

        String objectAsString = zalroria.ikara.common.Utils.toJson(getRecordingsRequest);
        String dataSig = DigitalSignature2.sign(objectAsString);
        Server.api.getRecordings(dataSig)
                .enqueue(new Callback<GetRecordingsResponse>() {
                    @Override
                    public void onFailure(
                            Throwable t) {
                        loading = false;
                    }

                    @Override
                    public final void onResponse(
                            Response<GetRecordingsResponse> response) {
                        // A reply that arrives after the fragment has left its activity is
                        // ignored, so views and the cast context are not touched.
                        if (getActivity() == null || !isAdded())
                            return;
                        if (response.body() != null && response.body().recordings != null) {
                            lastResponse = response.body();
                            Server.cacheRecordings(lastResponse.recordings);
                            if (response.body().user != null) {
                                // Replacing user makes later page requests use the server's
                                // ownerKey and facebookId.
                                user = response.body().user;
                                ((UserActivity) context).bindUser(user);
                            }
                            lastPageSize = response.body().recordings.size();
                            for (Recording recording : response.body().recordings) {
                                // indexOf keeps one copy of each recording when pages overlap or
                                // the first page is loaded again.
                                if (recordings.indexOf(recording) < 0) {
                                    recordings.add(recording);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // page and the cursor advance only on a reply with a list; a failure
                            // or empty body leaves both, so the next scroll retries the same page.
                            ++page;

                            if (lastPageSize == 0) {
                                adapter.setLoadComplete();
                            }
                        }
                        // Cleared on every path, so a reply with no body still lets scrolling
                        // request again.
                        loading = false;
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final void refreshList() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    private class EndlessScrollListener extends RecyclerView.OnScrollListener {
        private int visibleThreshold = 10;

        private EndlessScrollListener() {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // getItemCount is the adapter's total, not the visible count. With 40 items, first 0
            // and last 11 gives 29 ≤ 10, no load; with first 20 and last 31 gives 9 ≤ 30, so the
            // next page loads.
            int visibleItemCount = ((GridLayoutManager) recyclerView.getLayoutManager()).getItemCount();
            int firstVisibleItem = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            int lastVisibleItem = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

            // Load the next page near the end of the list, unless the last page came back empty
            if (!loading && (visibleItemCount - lastVisibleItem) <= (visibleThreshold + firstVisibleItem)) {
                if (lastPageSize != 0) {
                    loadRecordings();
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    }

    /**
     * Adds 20 pixels below every item; the Rect offsets are in pixels, so the gap varies with
     * screen density.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        public VerticalSpaceItemDecoration() {
            this.spacing = 20;
        }


        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = spacing;

        }
    }
}
