/*
 * Shows, in a list with a loading footer and an empty-state label, the hot duet recordings the
 * server returns for one recording passed in the fragment arguments, fetching them one page at a
 * time. onCreateView builds the list and starts the first request only when the in-memory list is
 * empty; after that the scroll listener calls loadNextPage as the user nears the end. loadNextPage
 * sends a signed JSON request, and every page after the first takes its paging cursor from the
 * response kept in Server.lastHotDuetResponse. The loading flag and lastPageSize decide when
 * another request may start, and onDestroyView saves the scroll position that onCreateView
 * restores.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.GetHotDuetAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetHotDuetRecordingsOfRecordingRequest;
import zalroria.ikara.serializable.GetHotDuetRecordingsOfRecordingResponse;
import zalroria.ikara.serializable.Recording;

public class GetHotDuetRecordingsOfRecordingFragment extends Fragment {

    /**
     * Collects every page received. It lives on the instance, so when this fragment rebuilds its
     * view it shows these entries again instead of refetching.
     */
    public ArrayList<Recording> recordings = new ArrayList<Recording>();
    /**
     * Read from the "recording" argument. loadNextPage reads its recordingId, so the argument must
     * be set before the first load.
     */
    Recording recording;
    private Cursor cursor;
    private Context context;
    private GetHotDuetAdapter adapter;
    private ListView listView;
    /**
     * Set in onDestroyView and read in onCreateView; both stay null until the view has been
     * destroyed once.
     */
    private Integer savedFirstVisiblePosition;
    private Integer savedTopOffset;
    TextView emptyView;
    /**
     * Number of pages received so far. While it is 0, the request goes out without a cursor.
     */
    private int pageNumber = 0;
    /**
     * Item count of the last page received. The scroll listener loads more only while this is
     * non-zero, so it stays idle until a first page with items arrives, and stops after an empty
     * page.
     */
    public long lastPageSize = 0;
    /**
     * True while a request is in flight, so scroll events do not start a second request at the
     * same time.
     */
    public boolean loading;
    View footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View v = inflater.inflate(R.layout.fragment_get_hot_duet_recordings_of_recording, container, false);
        listView = (ListView)v.findViewById(R.id.list_view);
        // Added before setAdapter, because ListView on older Android versions accepts footers only
        // before an adapter is set.
        footerView = getLayoutInflater(savedInstanceState).inflate(R.layout.footerview, null);
        listView.addFooterView(footerView);
        emptyView = (TextView)v.findViewById(R.id.empty_view);
        adapter = new GetHotDuetAdapter(context);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            recording = (Recording)bundle.getSerializable("recording");
        }
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new CustomScrollListener());
        // Only an empty list starts a fetch. Entries kept from an earlier view are shown as they
        // are, with the footer and empty label hidden.
        if (recordings.isEmpty()) {
            pageNumber = 0;
            loadNextPage();
        } else {
            footerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        adapter.setRecordings(recordings);
        // Puts back the scroll position saved in onDestroyView when this instance rebuilds its view.
        if(savedFirstVisiblePosition!= null && savedTopOffset!= null){
            listView.setSelectionFromTop(savedFirstVisiblePosition, savedTopOffset);
        }
        return v;
    }

    private class CustomScrollListener implements AbsListView.OnScrollListener {
        private int threshold = 10;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: total 50, visible 8, first 35 gives 42 <= 45, so a page is requested. The
            // total counts the footer row as well.
            if (!loading && totalItemCount - visibleItemCount <= (threshold + firstVisibleItem))
            {
                if(lastPageSize != 0) {
                    loadNextPage();
                }
            }
        }
    }

    protected final void loadNextPage(){
        // Set before the call is queued. Both callbacks clear it, so a failed request does not
        // block later loads.
        loading = true;
        footerView.setVisibility(View.VISIBLE);
        GetHotDuetRecordingsOfRecordingRequest getHotDuetRecordingsOfRecordingRequest = new GetHotDuetRecordingsOfRecordingRequest();
        getHotDuetRecordingsOfRecordingRequest.userId = Utils.getCachedDeviceId(context);
        getHotDuetRecordingsOfRecordingRequest.language = AppConstants.language;
        getHotDuetRecordingsOfRecordingRequest.recordingId = recording.recordingId;
        // The first page goes without a cursor. Later pages continue from the cursor of the
        // response most recently stored in this shared field, not from a copy held by this
        // instance.
        if(pageNumber > 0)
            getHotDuetRecordingsOfRecordingRequest.cursor = Server.lastHotDuetResponse.cursor;
        // The whole request travels as one signed string built from its JSON form.
        String message = DigitalSignature.sign(Utils.toJson(getHotDuetRecordingsOfRecordingRequest));
        Call<GetHotDuetRecordingsOfRecordingResponse> call = Server.service.getHotDuetRecordingsOfRecording(message);
        // Retrofit runs these callbacks on the Android main thread, which is why they can change
        // views directly.
        call.enqueue(new Callback<GetHotDuetRecordingsOfRecordingResponse>() {
            @Override
            public void onResponse(Response<GetHotDuetRecordingsOfRecordingResponse> response) {
                // Stored only when present because the next page request reads its cursor from
                // here.
                if (response.body() != null)
                    Server.lastHotDuetResponse = response.body();
                // A body whose list is null leaves lastPageSize and pageNumber unchanged, so the
                // next request repeats the same cursor.
                if (response.body() != null && response.body().recordings != null) {
                    // Example: a page of 20 keeps scroll loading on, and a page of 0 turns it off.
                    lastPageSize = response.body().recordings.size();
                    for (Recording recording : response.body().recordings) {
                        recordings.add(recording);
                    }
                    adapter.setRecordings(recordings);
                    pageNumber ++;
                }
                loading = false;
                footerView.setVisibility(View.GONE);
                // The empty label appears only when nothing at all has been received.
                if(recordings.size() != 0){
                    emptyView.setVisibility(View.GONE);
                }
                else{
                    emptyView.setVisibility(View.VISIBLE);
                }

            }
            @Override
            public void onFailure(Throwable t) {
                // Page state is left as it was, so if lastPageSize is non-zero the next scroll
                // retries with the same cursor.
                loading = false;
                footerView.setVisibility(View.GONE);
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
    public void onDestroyView() {
        // Stores the first visible position and the pixel top of its row (0 if no row is laid out)
        // for setSelectionFromTop.
        savedFirstVisiblePosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        savedTopOffset = (v == null) ? 0 : v.getTop();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if(cursor != null)
            cursor.close();
        super.onDestroy();
    }
}
