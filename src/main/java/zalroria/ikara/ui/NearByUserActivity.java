/*
 * Shows nearby users in a list that grows as the user scrolls, ordered by distance. onCreate wires
 * the two back controls, takes the last known location from the best enabled provider, sets up the
 * list with a loading footer and starts the first page load. loadUsers sends a signed request, and
 * its callback merges the page into users, re-sorts it and hands the list to the adapter. Later
 * pages read their cursor and level from the static Server.nearbyUsersResponse, which each
 * non-null response overwrites. The scroll listener starts a load only while loading is false and
 * the last page was not empty.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;

import retrofit2.Call;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.NearByUserAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetNearbyUsersRequest;
import zalroria.ikara.serializable.GetNearbyUsersResponse;
import zalroria.ikara.serializable.User;

public class NearByUserActivity extends AppCompatActivity
{

    private ListView listView;
    private NearByUserAdapter adapter;
    View loadingView;
    /**
     * Accumulates every page received; the adapter is handed this same list after each merge.
     */
    public ArrayList<User> users = new ArrayList<>();

    /**
     * Set true at the start of each request and false in both callbacks; the scroll listener
     * checks it before requesting another page.
     */
    private boolean loading = true;
    private boolean firstLoad = true;
    /**
     * Null until onDestroy records them; onCreate restores the scroll position only when both are
     * non-null.
     */
    private Integer firstVisiblePosition;
    private Integer firstVisibleOffset;

    private int pageIndex = 0;
    /**
     * Starts non-zero so paging is not blocked before any response; a page of zero users sets it
     * to 0, and the scroll listener then stops loading.
     */
    private int lastResultCount = 20;
    Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_user);

        TextView tvActivityTitle = (TextView) findViewById(R.id.activity_title_tv);
        tvActivityTitle.setText(getResources().getString(R.string.near_by_users));

        RelativeLayout rlBtnBack = (RelativeLayout) findViewById(R.id.back_btn_rl);
        rlBtnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        Button btnBack = (Button) findViewById(R.id.back_btn);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // On older API levels the default Criteria is used unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);
            criteria.setBearingRequired(true);
            criteria.setSpeedRequired(true);
        }
        // With enabledOnly true, a null provider means none matched; location then stays null and
        // requests send 0,0 as coordinates.
        String bestProvider = locationManager.getBestProvider(criteria, true);
        location = (bestProvider != null ? locationManager.getLastKnownLocation(bestProvider) : null);

        listView = (ListView) findViewById(R.id.act_nearby_user_lv);
        loadingView = getLayoutInflater().inflate(R.layout.my_list_loading_view, null);
        listView.addFooterView(loadingView);
        adapter = new NearByUserAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new EndlessScrollListener());
        // firstLoad is cleared before loading, so onCreate starts at most one initial request per
        // instance.
        if (firstLoad)
        {
            firstLoad = false;
            loadUsers();
        }
        // The request above is asynchronous; the callback passes the list again once a page
        // arrives.
        adapter.setUsers(users);

        if (firstVisiblePosition != null && firstVisibleOffset != null)
        {
            listView.setSelectionFromTop(firstVisiblePosition, firstVisibleOffset);
        }
    }

    protected final void loadUsers()
    {
        loading = true;
        loadingView.setVisibility(View.VISIBLE);
        GetNearbyUsersRequest getNearbyUsersRequest = new GetNearbyUsersRequest();
        getNearbyUsersRequest.userId = Utils.getCachedDeviceId(this);
        getNearbyUsersRequest.platform = "ANDROID";
        getNearbyUsersRequest.language = AppConstants.language;
        getNearbyUsersRequest.packageName = "zalroria.ikara";
        if (location != null)
        {
            getNearbyUsersRequest.latitude = (float) location.getLatitude();
            getNearbyUsersRequest.longitude = (float) location.getLongitude();
        }
        else
        {
            getNearbyUsersRequest.latitude = 0.0f;
            getNearbyUsersRequest.longitude = 0.0f;
        }

        // The first page sends no cursor and level 4; later pages continue from the cursor and
        // level of the last stored response.
        if (pageIndex > 0)
        {
            getNearbyUsersRequest.cursor = Server.nearbyUsersResponse.cursor;
            getNearbyUsersRequest.level = Server.nearbyUsersResponse.level;
        }else{
            getNearbyUsersRequest.level = 4;
        }


        Call<GetNearbyUsersResponse> call = Server.api.getNearbyUsers(DigitalSignature.sign(Utils.toJson(getNearbyUsersRequest)));
        call.enqueue(new retrofit2.Callback<GetNearbyUsersResponse>()
        {
            @Override
            public final void onResponse(Response<GetNearbyUsersResponse> response)
            {
                // Stored only when non-null. The next page reads its cursor and level from here.
                if (response.body() != null)
                {
                    Server.nearbyUsersResponse = response.body();
                    // Counts the raw page size before filtering, so a page whose users are all
                    // filtered out still lets paging continue.
                    lastResultCount = response.body().users.size();
                    for (User recording : response.body().users)
                    {
                        // Skips users already in the list (indexOf uses User.equals), users with
                        // distance 0, and the current user, matched by facebookId.
                        if (users.indexOf(recording) < 0 && recording.distance != 0 && (recording.facebookId.compareTo(MainActivity.currentUser.facebookId)!= 0))
                        {
                            users.add(recording);
                        }
                    }
                    // Re-sorts the whole list ascending by distance after each page, so distances
                    // 3.5, 1.2, 2.0 become 1.2, 2.0, 3.5, and newly fetched users can land between
                    // earlier ones.
                    java.util.Collections.sort(users, new Comparator() {
                        public int compare(Object o1, Object o2)
                        {
                            User x1 = (User) o1;
                            User x2 = (User) o2;
                            Float int1 = Float.valueOf(x1.distance);
                            Float int2 = Float.valueOf(x2.distance);
                            return int1.compareTo( int2);
                        }
                    });
                    adapter.setUsers(users);
                    // Advances only on a non-null body, so after a null body the next load reuses
                    // the same stored cursor.
                    pageIndex++;
                }
                loading = false;
                loadingView.setVisibility(View.GONE);
            }

            // Only clears the loading state; lastResultCount is unchanged, so further scrolling
            // retries the same page.
            @Override
            public final void onFailure(Throwable t)
            {
                loading = false;
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Records the first visible row and the pixel offset of its top edge, or 0 when the list
        // has no child.
        firstVisiblePosition = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        firstVisibleOffset = (view != null ? view.getTop() : 0);
    }


    private class EndlessScrollListener implements AbsListView.OnScrollListener
    {
        private int visibleThreshold = 10;

        private EndlessScrollListener()
        {
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Loads when no request is running, the last page was non-empty and at most 10 rows
            // remain below the visible ones; e.g. 30 items, 8 visible, first at 12: 30-8=22 <=
            // 10+12, so a load starts.
            if (!loading && totalItemCount - visibleItemCount <= visibleThreshold + firstVisibleItem && lastResultCount != 0)
            {
                loadUsers();
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }
    }
}
