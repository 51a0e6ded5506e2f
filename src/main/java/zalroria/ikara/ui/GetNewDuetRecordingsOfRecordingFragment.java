/*
 * Shows, in a list with a loading footer and an empty-state label, the new duet recordings the
 * server returns for the recording passed in the fragment arguments, requesting them page by page.
 * onCreateView sets up the list and starts a request only when no recordings are held yet; later
 * pages come from the scroll listener as the end nears. Each request is signed JSON, and after the
 * first page it carries the cursor kept in Server.lastNewDuetResponse. The loading flag and
 * lastPageSize control when the next request may start, and the scroll position saved in
 * onDestroyView is restored when the view is rebuilt.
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
import zalroria.ikara.adapter.GetNewDuetAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetNewDuetRecordingsOfRecordingRequest;
import zalroria.ikara.serializable.GetNewDuetRecordingsOfRecordingResponse;
import zalroria.ikara.serializable.Recording;

public class GetNewDuetRecordingsOfRecordingFragment extends Fragment {

    /**
     * Grows with each page received. It belongs to the instance, so a rebuilt view shows these
     * entries without fetching again.
     */
    public ArrayList<Recording> recordings = new ArrayList<Recording>();
    /**
     * Comes from the "recording" argument. Its recordingId is read by every request, so the
     * argument must be present before loading.
     */
    Recording recording;
    private Cursor cursor;
    private Context context;
    private GetNewDuetAdapter adapter;
    private ListView listView;
    /**
     * Both saved values are null until onDestroyView has run once; restoring needs both.
     */
    private Integer savedFirstVisiblePosition;
    private Integer savedTopOffset;
    TextView emptyView;
    /**
     * Counts received pages. A value of 0 makes the request go out with no cursor.
     */
    private int pageNumber = 0;
    /**
     * Size of the most recent page. Scrolling triggers more loads only while it is non-zero: it
     * stays idle until a first page with items arrives, and stops once an empty page comes back.
     */
    public long lastPageSize = 0;
    /**
     * Guards against a second request while one is still pending.
     */
    public boolean loading;
    View footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View v = inflater.inflate(R.layout.fragment_get_new_duet_recordings_of_recording, container, false);
        listView = (ListView)v.findViewById(R.id.list_view);
        // The footer is attached before setAdapter, because ListView on older Android versions
        // accepts footers only before an adapter is set.
        footerView = getLayoutInflater(savedInstanceState).inflate(R.layout.footerview, null);
        listView.addFooterView(footerView);
        emptyView = (TextView)v.findViewById(R.id.empty_view);
        adapter = new GetNewDuetAdapter(context);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            recording = (Recording)bundle.getSerializable("recording");
        }
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new CustomScrollListener());
        // Fetches only when nothing is held. Retained entries are shown directly, with the footer
        // and empty label hidden.
        if (recordings.isEmpty()) {
            pageNumber = 0;
            loadNextPage();
        } else {
            footerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        adapter.setRecordings(recordings);
        // Puts back the position saved in onDestroyView when this instance rebuilds its view.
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
            // Example: total 30, visible 10, first 12 gives 20 <= 22, so a page is requested. The
            // footer row is part of the total.
            if (!loading && totalItemCount - visibleItemCount <= (threshold + firstVisibleItem))
            {
                if(lastPageSize != 0) {
                    loadNextPage();
                }
            }
        }
    }

    protected final void loadNextPage(){
        // Raised before queuing the call and lowered in both callbacks.
        loading = true;
        footerView.setVisibility(View.VISIBLE);
        GetNewDuetRecordingsOfRecordingRequest getNewDuetRecordingsOfRecordingRequest = new GetNewDuetRecordingsOfRecordingRequest();
        getNewDuetRecordingsOfRecordingRequest.userId = Utils.getCachedDeviceId(context);
        getNewDuetRecordingsOfRecordingRequest.language = AppConstants.language;
        getNewDuetRecordingsOfRecordingRequest.recordingId = recording.recordingId;
        // The first page omits the cursor. Later pages read it from the response last stored in
        // this shared field.
        if(pageNumber > 0)
            getNewDuetRecordingsOfRecordingRequest.cursor = Server.lastNewDuetResponse.cursor;
        // The signed string built from the request's JSON is the only argument of the service
        // call.
        String message = DigitalSignature.sign(Utils.toJson(getNewDuetRecordingsOfRecordingRequest));
        Call<GetNewDuetRecordingsOfRecordingResponse> call = Server.service.getNewDuetRecordingsOfRecording(message);
        // Retrofit calls back on the Android main thread, which lets these methods update views.
        call.enqueue(new Callback<GetNewDuetRecordingsOfRecordingResponse>() {
            @Override
            public void onResponse(Response<GetNewDuetRecordingsOfRecordingResponse> response) {
                // Kept only when a body is present, because the next request reads its cursor
                // from this field.
                if (response.body() != null) {
                    Server.lastNewDuetResponse = response.body();
                }
                // A null recordings list changes neither the page count nor lastPageSize, so the
                // same cursor is sent again next time.
                if (response.body() != null && response.body().recordings != null) {
                    // Example: 15 items keep scroll loading active, and 0 items end it.
                    lastPageSize = response.body().recordings.size();
                    for (Recording recording : response.body().recordings) {
                        recordings.add(recording);
                    }
                    adapter.setRecordings(recordings);
                    pageNumber ++;
                }
                loading = false;
                footerView.setVisibility(View.GONE);
                // The empty label appears only while the list has no recordings at all.
                if(recordings.size() != 0){
                    emptyView.setVisibility(View.GONE);
                }
                else{
                    emptyView.setVisibility(View.VISIBLE);
                }

            }
            @Override
            public void onFailure(Throwable t) {
                // Nothing about paging changes here, so a later scroll can retry with the same
                // cursor if lastPageSize is non-zero.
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
        // Keeps the first visible position and its row's pixel offset (0 when no row exists) for
        // setSelectionFromTop.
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
