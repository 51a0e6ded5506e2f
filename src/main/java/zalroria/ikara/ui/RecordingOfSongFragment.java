/*
 * Shows a paged list of recordings for one song, fetched from the server as the user scrolls. The
 * song comes from the "song" Serializable argument, and refresh() has to start the first fetch,
 * because the scroll listener fetches only while lastPageSize is non-zero and it starts at 0. Each
 * reply is appended to the recordings list given to the adapter. The cursor for the next page is
 * read back from the static Server.recordingsOfSongResponse. The loading flag stops scroll events
 * from starting a second request while one is in flight.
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
import android.widget.TextView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.RecordingsOfSongAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRecordingsOfSongRequest;
import zalroria.ikara.serializable.GetRecordingsOfSongResponse;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;

public class RecordingOfSongFragment extends Fragment {
    private RecordingsOfSongAdapter adapter;
    /**
     * Stays true until refresh() has started the first load; every later refresh only redraws.
     */
    private boolean firstLoad = true;
    Song song;

    private Context context;
    /**
     * Holds every page received, in arrival order; it is never cleared here, so pages accumulate
     * across loads.
     */
    public ArrayList<Recording> recordings = new ArrayList<Recording>();
    /**
     * Counts the pages received; while it is 0 the request carries no cursor, so the server starts
     * from the first page.
     */
    private int pageIndex = 0;
    /**
     * Size of the most recent page. It is 0 both before any reply and after an empty page, and
     * either way it stops scroll-triggered loading.
     */
    public long lastPageSize = 0;
    /**
     * Set when a request starts and cleared in both onResponse and onFailure.
     */
    public boolean loading;
    TextView emptyText;
    View footerView;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = this.getContext();
        View view = inflater.inflate(R.layout.recordings_fragment, container, false);

        listView = (ListView) view.findViewById(R.id.listView1);
        // This footer row is made visible while a request runs and hidden when it ends.
        footerView =  getLayoutInflater(savedInstanceState).inflate(R.layout.listview_footer_row,null);
        listView.addFooterView(footerView);

        emptyText = (TextView) view.findViewById(R.id.emptyText);

        adapter = new RecordingsOfSongAdapter(context);
        Bundle bundle = getArguments();
        if(bundle !=null){
            // loadRecordings reads song._id and song.videoId from this value.
            song = (Song) bundle.getSerializable("song");
        }

		listView.setAdapter(adapter);

		// Set the scroll listener
		listView.setOnScrollListener(new CustomScrollListener());

        // When the view is recreated with recordings already held, pageIndex is kept so the next
        // scroll continues from the stored cursor.
        if (recordings.isEmpty()) {
            pageIndex = 0;
        }
        adapter.setRecordings(recordings);
		return view;
	}



    /**
     * The first call fetches page 0; later calls only tell the adapter to redraw the data it
     * already has.
     */
    public final void refresh() {
        if (firstLoad){
            loadRecordings();
            firstLoad=false;
        }else {
            adapter.notifyDataSetChanged();

        }
    }

    private class CustomScrollListener implements AbsListView.OnScrollListener {
        private int threshold = 10;

        @Override
        public void onScrollStateChanged(AbsListView absListView, final int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Example: with 25 items, 8 visible and the first visible at 7, 25 - 8 = 17 <= 7 + 10
            // = 17, so the next page loads; at position 6 it would be 17 <= 16 and nothing
            // happens.
            if (!loading && (totalItemCount - visibleItemCount <= (firstVisibleItem + threshold))) {
                if (lastPageSize != 0)
                    loadRecordings();
            }
        }
    }

	/**
	 * Builds the request from the device id, app language and song ids, signs its JSON and sends
	 * it asynchronously; the callback updates the list and flags.
	 */
	protected final void loadRecordings() {
        loading = true;
        footerView.setVisibility(View.VISIBLE);
        GetRecordingsOfSongRequest getRecordingsOfSongRequest = new GetRecordingsOfSongRequest();
        getRecordingsOfSongRequest.userId = Utils.getCachedDeviceId(this.context);

        getRecordingsOfSongRequest.language = AppConstants.language;

        getRecordingsOfSongRequest.songId = song._id;
        getRecordingsOfSongRequest.videoId = song.videoId;
        // Pages after the first reuse the cursor from the last stored response, so the previous
        // reply must have been kept.
        if(pageIndex>0){
            getRecordingsOfSongRequest.cursor = Server.recordingsOfSongResponse.cursor;
        }

        Call<GetRecordingsOfSongResponse> groupCall = Server.api.getRecordingsOfSong(DigitalSignature2.sign(Utils.toJson(getRecordingsOfSongRequest)));
        groupCall.enqueue(new Callback<GetRecordingsOfSongResponse>() {
            @Override
            public void onResponse(Response<GetRecordingsOfSongResponse> response) {
                if (response.body() != null) {
                    // The response is stored even when its recordings list is null, so the next
                    // request uses its cursor.
                    Server.recordingsOfSongResponse = response.body();
                }
                if(response.body()!=null && response.body().recordings!=null){
                    lastPageSize = response.body().recordings.size();
                    for (Recording recording : response.body().recordings){
                        recordings.add(recording);
                    }
                    adapter.setRecordings(recordings);
                    // pageIndex advances only when a recordings list arrived; a null list leaves
                    // it and lastPageSize unchanged.
                    pageIndex=pageIndex+1;
                }
                loading = false;
                footerView.setVisibility(View.GONE);
                // The empty message depends on the total accumulated, not on this page, so an
                // empty later page keeps the list visible.
                if(recordings.size()!=0){
                    emptyText.setVisibility(View.GONE);

                }else{
                    emptyText.setVisibility(View.VISIBLE);

                }
            }
            // A failure leaves pageIndex, lastPageSize and the cursor unchanged, so a later scroll
            // retries the same page.
            @Override
            public void onFailure(Throwable t) {
                loading = false;
                footerView.setVisibility(View.GONE);

                if(recordings.size()!=0){
                    emptyText.setVisibility(View.GONE);

                }else{
                    emptyText.setVisibility(View.VISIBLE);

                }
            }
        });
	}

    @Override
	public void onDestroy() {

		super.onDestroy();

	}

}
