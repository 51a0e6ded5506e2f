/*
 * Builds the discover screen: a list whose header holds a banner slider, shortcut tiles and a
 * strip of featured products, followed by a paged feed of recordings. onCreateView builds the
 * header and restores the static feedRecordings into the adapter. It then asks for location
 * permission or starts location updates, fetches store products, and finally calls loadFeed.
 * loadFeed sends a signed request, with the cursor from Server.feedResponse after the first page.
 * It merges the new recordings into the static list, sorts them newest first and saves the list as
 * JSON in the default SharedPreferences under "discover". CustomScrollListener calls loadFeed near
 * the end of the list only while no load is running and the last batch held 20 items.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.DiscoverAdapter;
import zalroria.ikara.adapter.IkaraStoreAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Banner;
import zalroria.ikara.serializable.GetNewFeedRequest;
import zalroria.ikara.serializable.GetNewFeedResponse;
import zalroria.ikara.serializable.IkaraStoreResponse;
import zalroria.ikara.serializable.Recording;

public class DiscoverFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener {

    ListView listView;
    DiscoverAdapter feedAdapter;
    /**
     * Static, so the feed survives recreation of this fragment and is shared by every instance.
     */
    public static ArrayList<Recording> feedRecordings = new ArrayList<Recording>();
    View footerView;
    /**
     * Holds the size of the last batch received; 20 marks a full page and keeps scroll paging on.
     */
    public long lastBatchSize = 0;
    public boolean isLoading;
    /**
     * Static page counter; once it is above zero, a new fragment continues from the stored cursor
     * instead of clearing the list.
     */
    public static int feedPageCount = 0;
    Context context;
    RecyclerView productsRecycler;
    TextView headerTitle;
    RelativeLayout shopLayout;
    LinearLayout productsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View view = inflater.inflate(R.layout.discover_fragment, null);
        TextView titleTextView = (TextView) view.findViewById(R.id.titleText);
        titleTextView.setText(getResources().getString(R.string.title_feed));
        listView = (ListView)view.findViewById(R.id.listview);
        // This footer is shown while a load is running and hidden when it ends.
        footerView =  getLayoutInflater(savedInstanceState).inflate(R.layout.footer_loading, null);
        listView.addFooterView(footerView);
        View headerView =  getLayoutInflater(savedInstanceState).inflate(R.layout.discover_header, null);
        SliderLayout slider = (SliderLayout)headerView.findViewById(R.id.slider);
        slider.setPresetTransformer(com.daimajia.slider.library.SliderLayout.Transformer.Accordion);
        slider.setCustomAnimation(new DescriptionAnimation());
        // Each slide stays for 4000 ms before the accordion transition.
        slider.setDuration(4000);

        // Adds one slide per banner and stores the banner's url in the slide's bundle, where
        // onSliderClick reads it.
        if (MainActivity.banners != null) {
            for (Banner banner : MainActivity.banners) {
                TextSliderView textSliderView = new TextSliderView(context);
                textSliderView.image(banner.thumbnail)
                        .setScaleType(BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(this);
                textSliderView.bundle(new Bundle());
                textSliderView.getBundle().putString("url", banner.url);
                slider.addSlider(textSliderView);
            }
        }

        LinearLayout allStatsLayout = (LinearLayout)headerView.findViewById(R.id.allStatsLayout);
        allStatsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent r = new Intent(context, IkaraWebActivity.class);
                Bundle w = new Bundle();
                // The shop page gets the device UUID as a query parameter; the "shop" flag travels
                // to IkaraWebActivity in the same extras.
                String url = "http://shop.example/mobile.php?route=common/home&device_id=" + Utils.generateDeviceUuid(context);
                w.putString("url", url);
                w.putBoolean("shop", true);
                r.putExtras(w);
                startActivity(r);
            }
        });

        LinearLayout rankingLayout = (LinearLayout)headerView.findViewById(R.id.rankingLayout);
        rankingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rankings need a linked Facebook account; without a facebookId, the connect
                // dialog opens instead.
                if (MainActivity.currentUser.facebookId != null) {
                    Intent r = new Intent(context, ContestActivity.class);
                    context.startActivity(r);
                }
                else {
                    FacebookConnectDialog dialog = new FacebookConnectDialog(context);
                    dialog.show();
                }
            }
        });

        LinearLayout friendsLayout = (LinearLayout)headerView.findViewById(R.id.friendsLayout);
        friendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent r = new Intent(context, FriendsListActivity.class);
                context.startActivity(r);
            }
        });

        productsLayout = (LinearLayout)headerView.findViewById(R.id.productsLayout);
        productsRecycler = (RecyclerView)headerView.findViewById(R.id.productsRecycler);
        headerTitle = (TextView)headerView.findViewById(R.id.headerTitle);
        shopLayout = (RelativeLayout)headerView.findViewById(R.id.shopLayout);
        shopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent r = new Intent(context, IkaraWebActivity.class);
                Bundle w = new Bundle();
                // Repeats the shop launch used by allStatsLayout, so both entries open the same
                // page.
                String url = "http://shop.example/mobile.php?route=common/home&device_id=" + Utils.generateDeviceUuid(context);
                w.putString("url", url);
                w.putBoolean("shop", true);
                r.putExtras(w);
                startActivity(r);
            }
        });
        feedAdapter = new DiscoverAdapter(context);
        listView.setAdapter(feedAdapter);
        listView.addHeaderView(headerView);
        listView.setOnScrollListener(new CustomScrollListener());
        // Items cached by an earlier instance are shown at once, and lastBatchSize is seeded from
        // their count until loadFeed's response replaces it.
        if (feedRecordings != null) {
            feedAdapter.setRecordings(feedRecordings);
            lastBatchSize = feedRecordings.size();
        }
        else {
            feedRecordings = new ArrayList<Recording>();
        }

        // Requests location permission with request code 2 through MainActivity; if the permission
        // is already granted, location updates start directly.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            MainActivity.instance.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 2);
        }
        else {
            MainActivity.instance.startLocationUpdates();
        }

        // Requests the store's featured products with the argument "20"; the result fills the
        // horizontal strip in the header.
        Call<ResponseBody> call = Server.api.getProductFromStore("module/apimodule/product_featured", "20");
        call.enqueue(new Callback<ResponseBody>() {
            IkaraStoreResponse storeResponse;
            @Override
            public void onResponse(Response<ResponseBody> response) {
                try {
                    // The body is parsed as JSON, and its "response" string is mapped by gson to
                    // IkaraStoreResponse; any exception, such as a null body or a missing key, is
                    // printed and leaves the strip as it was.
                    JSONObject jsonReader = new JSONObject(response.body().string());
                    storeResponse = Server.gson.fromJson(jsonReader.getString("response"), IkaraStoreResponse.class);
                    // Shows the strip only when at least one product came back, and hides it
                    // otherwise.
                    if (storeResponse.products != null && storeResponse.products.size() > 0) {
                        productsLayout.setVisibility(View.VISIBLE);
                        IkaraStoreAdapter storeAdapter = new IkaraStoreAdapter(context, storeResponse.products);
                        // The horizontal layout manager makes the products scroll sideways inside
                        // the list header.
                        LinearLayoutManager MyLayoutManager = new LinearLayoutManager(getActivity());
                        MyLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                        productsRecycler.setAdapter(storeAdapter);
                        productsRecycler.setLayoutManager(MyLayoutManager);
                    }
                    else {
                        productsLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed request hides the product strip.
                productsLayout.setVisibility(View.GONE);
            }
        });

        loadFeed();
        return view;
    }

    private class CustomScrollListener implements AbsListView.OnScrollListener {
        private int threshold = 10;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        // Loads the next page near the end of the list while the last page came back full.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!isLoading) {
                if (totalItemCount - visibleItemCount <= threshold + firstVisibleItem) {
                    // 20 is treated as a full page; a shorter batch means the feed has ended.
                    if (lastBatchSize == 20) {
                        loadFeed();
                    }
                }
            }
        }
    };

    @Override
    public final void onSliderClick(BaseSliderView slider) {
        Intent myIntent = new Intent(context, StatPendingLocalActivity.class);
        Bundle b = new Bundle();
        // Passes the banner url stored on the slide to StatPendingLocalActivity.
        b.putSerializable("url", slider.getBundle().getString("url"));
        myIntent.putExtras(b);
        context.startActivity(myIntent);
    }

    protected final void loadFeed() {
        isLoading = true;
        footerView.setVisibility(View.VISIBLE);
        GetNewFeedRequest getNewFeedRequest = new GetNewFeedRequest();
        getNewFeedRequest.userId = Utils.getCachedDeviceId(context);
        getNewFeedRequest.language = AppConstants.language;
        // Later pages continue from the last feed cursor; the first page clears the static list so
        // that a fresh load replaces the cached items.
        if (feedPageCount > 0) {
            getNewFeedRequest.cursor = Server.feedResponse.cursor;
        }
        else {
            feedRecordings.clear();
        }
        Call<GetNewFeedResponse> call = Server.api.getNewFeeds(DigitalSignature.sign(Utils.toJson(getNewFeedRequest)));
        call.enqueue(new Callback<GetNewFeedResponse>() {
            @Override
            public void onResponse(Response<GetNewFeedResponse> response) {
                if (response.body() != null) {
                    Server.feedResponse = response.body();
                    // For example, a batch of 12 sets lastBatchSize to 12, and scrolling no longer
                    // requests pages.
                    lastBatchSize = response.body().recordings.size();
                    for (Recording recording : response.body().recordings) {
                        // indexOf depends on Recording.equals to skip recordings already in the
                        // list.
                        if (feedRecordings.indexOf(recording) < 0) {
                            feedRecordings.add(recording);
                        }
                    }

                    // Newest recordings first.
                    Collections.sort(feedRecordings, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            Recording recording0 = (Recording) (o1);
                            Recording recording1 = (Recording) (o2);
                            return recording1.recordingTime.compareTo(recording0.recordingTime);
                        }
                    });
                    feedAdapter.setRecordings(feedRecordings);
                    feedPageCount++;
                }
                // The list is saved after every response, including one with a null body; in that
                // case the current list is written unchanged.
                String discoverStr = Server.gson.toJson(feedRecordings);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("discover", discoverStr);
                // commit writes the preferences synchronously, before the loading flags are
                // cleared.
                editor.commit();

                isLoading = false;
                footerView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(Throwable t) {
                // Passes the error to BaseFragment's showNetworkErrorIfTimeout, then ends the load
                // like the success path does.
                showNetworkErrorIfTimeout(t, context);
                isLoading = false;
                footerView.setVisibility(View.INVISIBLE);
            }
        });
    }
}
