/*
 * Shows a growing list of duet-request recordings for one song, which is passed in as the "song"
 * argument. onCreateView resets the page counter and the list, starts the first load, and installs
 * a scroll listener that asks for the next page as the user nears the end. loadRecordings sends a
 * signed request and, from the second page on, includes the cursor kept from the last response in
 * Server.ask4DuetRecordingsOfSongResponse. Its async callback appends results, advances the page,
 * and switches the footer and empty view. The loading flag, shared with the listener, stops
 * overlapping requests, and onDestroy stores the scroll position for the next onCreateView.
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
import zalroria.ikara.adapter.Ask4DuetRecordingsOfSongAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetAsk4DuetRecordingsOfSongResponse;
import zalroria.ikara.serializable.GetRecordingsOfSongRequest;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;

public class Ask4DuetRecordingsOfSongFragment extends Fragment {
    /**
     * Set true at the start of loadRecordings and back to false in either callback; the scroll
     * listener starts no load while it is true.
     */
    public boolean loading;
    public ArrayList<Recording> recordings = new ArrayList<>();
    private Context context;
    private Cursor cursor;
    private Ask4DuetRecordingsOfSongAdapter adapter;
    private ListView listView;
    private int page = 0;
    /**
     * Both stay null until onDestroy records them, and onCreateView restores the position only
     * when both are set.
     */
    private Integer savedFirstPosition;
    private Integer savedTop;
    /**
     * Holds the size of the latest batch, not a running total. It starts at 0, so scrolling
     * triggers nothing until a response arrives, and an empty batch sets it back to 0, which stops
     * further scroll loads.
     */
    public long totalRecordings = 0;
    View loadingFooter;

    Song song;
    TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View v = inflater.inflate(R.layout.recordings_of_song_fragment, container, false);
        listView = (ListView) v.findViewById(R.id.list);

        // set loader
        loadingFooter = getLayoutInflater(savedInstanceState).inflate(R.layout.component_loading_footer, null);
        // The footer is added before setAdapter below, which older platform versions require for
        // footer views.
        listView.addFooterView(loadingFooter);

        emptyView = (TextView) v.findViewById(R.id.empty_list_view);

        adapter = new Ask4DuetRecordingsOfSongAdapter(context);

        Bundle intent = getArguments();
        if (intent != null) {
            // Without arguments song stays null, and loadRecordings reads song._id, so the "song"
            // argument is required.
            song = (Song) intent.getSerializable("song");
        }

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new CustomScrollListener());

        page = 0;
        recordings.clear();
        loadRecordings();

        // The adapter gets the same list object that the callback later appends to.
        adapter.setRecordings(recordings);

        if (savedFirstPosition != null && savedTop != null) {
            listView.setSelectionFromTop(savedFirstPosition, savedTop);
        }
        return v;
    }

    protected final void loadRecordings() {
        loading = true;
        loadingFooter.setVisibility(View.VISIBLE);

        GetRecordingsOfSongRequest getRecordingsOfSongRequest = new GetRecordingsOfSongRequest();
        getRecordingsOfSongRequest.userId = Utils.getCachedDeviceId(context);
        getRecordingsOfSongRequest.language = AppConstants.language;
        getRecordingsOfSongRequest.songId = song._id;
        getRecordingsOfSongRequest.videoId = song.videoId;

        // Continue from the cursor of the previous page
        if (page > 0) {
            // The cursor comes from the shared last response, so it matches only if no other
            // screen has replaced that field in the meantime.
            getRecordingsOfSongRequest.cursor = Server.ask4DuetRecordingsOfSongResponse.cursor;
        }

        String jsonRequest = Utils.toJson(getRecordingsOfSongRequest);
        // The request is serialized to JSON and signed, and only the signature string is passed to
        // the API call.
        String signature = DigitalSignature2.sign(jsonRequest);
        Call<GetAsk4DuetRecordingsOfSongResponse> call = Server.api.getAsk4DuetRecordingsOfSong(signature);
        call.enqueue(new Callback<GetAsk4DuetRecordingsOfSongResponse>() {
            @Override
            public final void onResponse(Response<GetAsk4DuetRecordingsOfSongResponse> response) {
                // Stored only when a body is present. Page advances only when recordings arrive.
                if (response.body() != null) {
                    Server.ask4DuetRecordingsOfSongResponse = response.body();
                }
                // For example, a first response with 20 recordings gives a list of 20, sets
                // totalRecordings to 20 and page to 1, so the next request sends the stored
                // cursor.
                if ((response.body() != null) && (response.body().recordings != null)) {
                    totalRecordings = response.body().recordings.size();
                    for (Recording recording : response.body().recordings) {
                        recordings.add(recording);
                    }
                    adapter.setRecordings(recordings);
                    page += 1;
                }
                loading = false;
                loadingFooter.setVisibility(View.GONE);
                // The empty view reflects the whole accumulated list, not just this batch.
                if (recordings.size() != 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void onFailure(Throwable t) {
                // page and totalRecordings are left unchanged, so a later scroll asks for the same
                // page again.
                loading = false;
                loadingFooter.setVisibility(View.GONE);
                if (recordings.size() != 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Save ListView scroll position
        savedFirstPosition = listView.getFirstVisiblePosition();
        // savedTop is the pixel offset of the first visible row, or 0 when the list has no child
        // views.
        View v = listView.getChildAt(0);
        savedTop = (v == null) ? 0 : v.getTop();

        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    private class CustomScrollListener implements AbsListView.OnScrollListener {
        private int threshold = 10;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the footer row. For example, with 30 items and 8 visible, 22
            // <= firstVisibleItem + 10, so a load starts once firstVisibleItem reaches 12.
            boolean loadMore = !loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + threshold);

            if (loadMore && totalRecordings != 0) {
                loadRecordings();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }
    }

}
