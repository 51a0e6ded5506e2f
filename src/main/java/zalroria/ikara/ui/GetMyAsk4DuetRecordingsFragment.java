/*
 * Lists, in a RecyclerView, the recordings that the getMyAsk4DuetRecordings call returns for this
 * device's user id, paging through them as the user scrolls. The list is static, so every instance
 * shares it and it outlives each fragment. The first load starts from setUserVisibleHint once the
 * fragment is visible, and only once per instance. Each reply is merged into the list: unseen
 * recordings are appended and known ones are updated in place, which also copies the owner's name
 * and image into MainActivity.currentUser. The fragment also exposes its RecyclerView to
 * SmoothAppBarLayout, and refreshViews lets other code redraw from the shared list.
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.GetMyAsk4DuetRecordingsAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.serializable.GetMyAsk4DuetRecordingsRequest;
import zalroria.ikara.serializable.GetMyAsk4DuetRecordingsResponse;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;

public class GetMyAsk4DuetRecordingsFragment extends Fragment implements ObservableFragment {
    /**
     * Static, and the adapter is built on this same list object. Any appended or updated entry
     * shows up after notifyDataSetChanged, and earlier pages remain after the fragment is
     * recreated.
     */
    public static ArrayList<Recording> recordings = new ArrayList<Recording>();
    Song song;
    TextView emptyView;
    public boolean loading;
    private Context context;
    private GetMyAsk4DuetRecordingsAdapter adapter;
    private RecyclerView recyclerView;
    private int pageNumber = 0;
    public long lastPageSize = 0;
    private int visibleThreshold = 10;
    /**
     * Makes setUserVisibleHint start the first load at most once per instance.
     */
    private boolean started = false;

    /**
     * Needs onCreateView to have run first, because recyclerView is null before that.
     */
    public final void scrollToTop(){
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
    }

    @Override
    public View getScrollTarget() {
        // SmoothAppBarLayout follows the scrolling of the view returned here.
        return recyclerView;
    }

    @Override
    public boolean onOffsetChanged(SmoothAppBarLayout smoothAppBarLayout, View view, int verticalOffset) {
        return Utils.syncOffset(smoothAppBarLayout, view, verticalOffset, getScrollTarget());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View v = inflater.inflate(R.layout.fragment_get_my_ask_4_duet_recordings, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        emptyView = (TextView)v.findViewById(R.id.empty_view);
        // Hands the adapter the static list itself, not a copy, so changing the list and notifying
        // the adapter is enough to update the rows.
        adapter = new GetMyAsk4DuetRecordingsAdapter(context, recordings);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            song = (Song)bundle.getSerializable("song");
        }
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessScrollListener());
        // Reset each time the view is built. The static list keeps its entries, so a repeated
        // first page is merged by indexOf and does not add duplicates.
        pageNumber = 0;
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint that arrives before the view is shown is ignored and does not set started, so a
        // later visible hint can still start the load.
        if(this.isVisible() && isVisibleToUser && !started){
            started = true;
            loadNextPage();
        }
    }

    private class EndlessScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            int totalItemCount = ((LinearLayoutManager)recyclerView.getLayoutManager()).getItemCount();
            int firstVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            // This holds the last visible position, not a count. Example: total 40, first 25, last
            // 31 gives 9 <= 35, so a page is requested.
            int visibleItemCount = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();

            if (!loading
                    && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
                // lastPageSize stays 0 until a page with items arrives, so scrolling cannot start
                // a load before the first visible-hint load has returned data.
                if(lastPageSize != 0) {
                    loadNextPage();
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }

    protected final void loadNextPage(){
        loading = true;
        GetMyAsk4DuetRecordingsRequest getMyAsk4DuetRecordingsRequest = new GetMyAsk4DuetRecordingsRequest();
        getMyAsk4DuetRecordingsRequest.userId = zalroria.ikara.common.Utils.getCachedDeviceId(context);
        getMyAsk4DuetRecordingsRequest.language = AppConstants.language;
        // Later pages continue from the cursor of the response last stored in this shared field.
        if(pageNumber > 0)
            getMyAsk4DuetRecordingsRequest.cursor = Server.lastMyAsk4Response.cursor;

        String message = DigitalSignature2.sign(zalroria.ikara.common.Utils.toJson(getMyAsk4DuetRecordingsRequest));
        Call<GetMyAsk4DuetRecordingsResponse> call = Server.service.getMyAsk4DuetRecordings(message);
        call.enqueue(new Callback<GetMyAsk4DuetRecordingsResponse>() {
            @Override
            public void onResponse(Response<GetMyAsk4DuetRecordingsResponse> response) {
                // Kept only when a body arrives, because the next page request reads its cursor from
                // here.
                if (response.body() != null)
                    Server.lastMyAsk4Response = response.body();
                if (response.body() != null && response.body().recordings != null) {
                    lastPageSize = response.body().recordings.size();
                    for (Recording recording : response.body().recordings) {
                        // Matching relies on Recording.equals, so the fields that count as "the
                        // same recording" are decided there.
                        int index = recordings.indexOf(recording);
                        if(index < 0){
                            recordings.add(recording);
                        }
                        else
                        {
                            // Already listed: refresh the existing entry with the server's data
                            Recording cRecording = recordings.get(index);
                            // The local entry takes the server's _id as its onlineId.
                            cRecording.onlineId = recording._id;
                            cRecording.mixedRecordingVideoUrl = recording.mixedRecordingVideoUrl;
                            cRecording.onlineMp3Recording = recording.onlineMp3Recording;
                            cRecording.noComment = recording.noComment;
                            cRecording.noLike = recording.noLike;
                            cRecording.viewCounter = recording.viewCounter;
                            cRecording.statusOfProcessing = recording.statusOfProcessing;
                            cRecording.owner = recording.owner;
                            cRecording.isLiked = recording.isLiked;
                            cRecording.rank = recording.rank;
                            cRecording.thumbnailImageUrl = recording.thumbnailImageUrl;
                            cRecording.rankType = recording.rankType;
                            // Every matched recording overwrites the current user's name and
                            // profile image with its owner's, so owner must be non-null here.
                            MainActivity.currentUser.name = recording.owner.name;
                            MainActivity.currentUser.profileImageLink = recording.owner.profileImageLink;
                        }
                    }
                    // An empty page tells the adapter that no further pages will come.
                    if(lastPageSize == 0){
                        adapter.setLoadingComplete();
                    }
                    // One notification covers all additions and in-place updates from this page.
                    adapter.notifyDataSetChanged();
                    // Incremented even for an empty page. lastPageSize is then 0, which stops
                    // further scroll loads.
                    pageNumber ++;
                }
                loading = false;
                if(recordings.size() != 0){
                    emptyView.setVisibility(View.GONE);
                }
                else{
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onFailure(Throwable t) {
                // Page state is left as it was, so the next qualifying scroll retries with the
                // same cursor.
                loading = false;
                if(recordings.size() != 0){
                    emptyView.setVisibility(View.GONE);
                }
                else{
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Safe to call before onCreateView or after the view is gone: the null checks skip whatever is
     * not built yet.
     */
    public final void refreshViews(){
        if(emptyView != null){
            if(recordings.size() != 0){
                emptyView.setVisibility(View.GONE);
            }
            else{
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }
}
