/*
 * Shows a paged list of recordings fetched from the server below a header of banner slides, asking
 * for the first page once the fragment becomes visible to the user and for further pages as the
 * list nears its end. The recordings list and page number are static and the last response is kept
 * in Server, so they outlive the fragment and a rebuilt view shows the list again from memory.
 * Each response appends recordings not already listed, inserting null entries at some counts, and
 * the whole list is saved as JSON in the default shared preferences. The loading flag stops the
 * scroll listener from sending a second request while one is pending.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.TopAsk4DuetRecordingsAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Banner;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.TopAsk4DuetRecordingsRequest;
import zalroria.ikara.serializable.TopAsk4DuetRecordingsResponse;

public class TopAsk4DuetRecordingsFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener {

    // the list of UI Component
    private ListView listView;
    private TopAsk4DuetRecordingsAdapter adapter;
    // end list of UI Component

    // the list of data
    public static ArrayList<Recording> recordings = new ArrayList<Recording>();
    // end list of data

    // common data

    Song song;
    /**
     * Size of the last page received; zero stops scroll loading, so an empty page ends paging.
     */
    public long totalCount = 0;
    /**
     * Makes setUserVisibleHint request the first page at most once per instance.
     */
    private boolean dataRequested = false;
    private Context context;
    View footerView;
    /**
     * Number of pages received; from the second request on, the cursor of the last response is
     * sent.
     */
    public static int pageNumber = 0;

    // end common data

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View v = inflater.inflate(R.layout.topask4duetlayoutfragment, container, false);

        listView = (ListView) v.findViewById(R.id.listview);
        // Shown only while a request is pending.
        footerView = getLayoutInflater(savedInstanceState).inflate(R.layout.footerlayout, null);

        View head = getLayoutInflater(savedInstanceState).inflate(R.layout.activity_home, null);
        SliderLayout mDemoSlider = (SliderLayout)head.findViewById(R.id.slider);
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        mDemoSlider.setCustomAnimation(new DescriptionAnimation());
        // Slides change only when the user swipes.
        mDemoSlider.stopAutoCycle();


        if(MainActivity.banners != null) {
            for (Banner banner : MainActivity.banners) {
                TextSliderView textSliderView = new TextSliderView(context);
                textSliderView
                        .image(banner.thumbnail)
                        .setScaleType(BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(this);

                //add your extra information
                textSliderView.bundle(new Bundle());
                // The banner's url travels in the slide's bundle so onSliderClick can read it
                // back.
                textSliderView.getBundle().putString("url", banner.url);

                mDemoSlider.addSlider(textSliderView);



             }
        }

        listView.addHeaderView(head);
        listView.addFooterView(footerView);

        adapter = new TopAsk4DuetRecordingsAdapter(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            song = (Song) bundle.getSerializable("song");
        }
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new CustomScrollListener());

        if (recordings != null) {
            // Restoring from the static list also sets totalCount, so scrolling can load more
            // without a new first request.
            totalCount = recordings.size();
            adapter.setRecordings(recordings);
        } else {
            recordings = new ArrayList<Recording>();
        }

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() is false until the view is attached, so a hint that arrives earlier is
        // ignored and the first load waits for a later call.
        if (isVisible() && isVisibleToUser && !dataRequested) {
            dataRequested = true;
            if (recordings == null) {
                recordings = new ArrayList<Recording>();
            }
            loadRecordings();
        }
    }

    public final void scrollToTop() {
        listView.setSelection(0);
    }

    /**
     * Set while a request is in flight and cleared in both callbacks.
     */
    public boolean loading;

    @Override
    public final void onSliderClick(BaseSliderView slider) {
        // Tapping a banner opens StatPendingLocalActivity with the banner's url.
        Intent myIntent = new Intent(context, StatPendingLocalActivity.class);
        final Bundle b = new Bundle();
        b.putSerializable("url", slider.getBundle().getString("url"));
        myIntent.putExtras(b);
        context.startActivity(myIntent);

    }


    private class CustomScrollListener implements AbsListView.OnScrollListener {


        /**
         * Number of rows from the end at which the next page is requested.
         */
        private int threshold = 10;

        public CustomScrollListener() {

        }

        public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!loading) {
                // Loads when at most threshold rows lie past the visible ones: 30 rows with 8
                // visible from row 12 gives 22 <= 10 + 12, so a request is sent.
                if (totalItemCount - visibleItemCount <= threshold + firstVisibleItem && totalCount!=0) {
                    loadRecordings();
                }
            }
        }

        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }
    }

    /**
     * Builds the signed request, appends the page it returns and saves the list; the footer
     * spinner shows until either callback runs.
     */
    protected final void loadRecordings() {
        loading=true;
        footerView.setVisibility(View.VISIBLE);
        TopAsk4DuetRecordingsRequest topAsk4DuetRecordingsRequest = new TopAsk4DuetRecordingsRequest();
        topAsk4DuetRecordingsRequest.userId = Utils.getCachedDeviceId(context);
        topAsk4DuetRecordingsRequest.language = AppConstants.language;
        topAsk4DuetRecordingsRequest.platform = "ANDROID";
        topAsk4DuetRecordingsRequest.version = String.valueOf(Utils.getVersionCode(context));

        topAsk4DuetRecordingsRequest.type = 0;
        if (pageNumber > 0) {
            // The cursor comes from the last stored response, so pages must be requested in order.
            topAsk4DuetRecordingsRequest.cursor = Server.topAsk4DuetRecordingsResponse.cursor;
        }

        // The request is turned into JSON and signed before sending.
        Call<TopAsk4DuetRecordingsResponse> call = Server.apiService.topAsk4DuetRecordings(DigitalSignature2.sign(Utils.toJson(topAsk4DuetRecordingsRequest)));
        call.enqueue(new Callback<TopAsk4DuetRecordingsResponse>() {

            @Override
            public void onResponse(Response<TopAsk4DuetRecordingsResponse> rateRecordingResponseResponse) {
                if (rateRecordingResponseResponse.body() != null) {
                    // The response is stored even when it carries no recordings, so its cursor is
                    // used next time.
                    Server.topAsk4DuetRecordingsResponse = rateRecordingResponseResponse.body();

                    if (rateRecordingResponseResponse.body().recordings != null) {
                        // Counts the page as received, before duplicates are dropped.
                        totalCount = rateRecordingResponseResponse.body().recordings.size();
                        for (Recording recordingSong : rateRecordingResponseResponse.body().recordings) {
                            int count = recordings.size();
                            // True only for counts 5, 15, 25 and so on: with five entries, a null
                            // goes in at index 5 and the recording at index 6, and the null is
                            // added even when the recording is already listed.
                            if (count % 5 == 0 && count % 2 != 0) {
                                recordings.add(null);
                                if (!recordings.contains(recordingSong)) {
                                    recordings.add(recordingSong);
                                }
                            } else {
                                if (!recordings.contains(recordingSong)) {
                                    recordings.add(recordingSong);
                                }
                            }
                        }
                        adapter.setRecordings(recordings);
                        // Only advances when the response has a recordings list.
                        pageNumber++;
                    }
                }
                // Runs even when the body is null, saving the current list each time.
                String json = Server.gson.toJson(recordings);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("arrSong", json);
                // Commits synchronously on the callback thread.
                edit.commit();
                loading=false;
                footerView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable t) {
                loading=false;
                footerView.setVisibility(View.GONE);
                // Any failure clears the loading state, so the next scroll can retry the same
                // cursor.
                BaseFragment.showNetworkErrorIfTimeout(t, context);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
