/*
 * Shows a paged list of users for the facebookId passed in the launching intent, fetching each
 * page with a signed request and appending it below the earlier pages. onCreate builds the list
 * with its progress footer and scroll listener, starts the first load and restores any saved
 * scroll position. loadFollowers and its callback own the loading flag, page counter and last page
 * size, and the scroll listener reads these to decide when to ask for the next page. The cursor
 * for that page comes from the shared Server.followedUsersResponse, which each response with a
 * body replaces.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.FollowerAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetFollowedUsersRequest;
import zalroria.ikara.serializable.GetFollowedUsersResponse;
import zalroria.ikara.serializable.User;

public class FollowerActivity extends AppCompatActivity {
    /**
     * Shown only when a response leaves the users list empty; failures do not change it.
     */
    TextView
            emptyTextView;
    /**
     * Accumulates every page in arrival order; a user already present by equals is not added
     * again.
     */
    public ArrayList<User>
            users = new ArrayList<>();
    private FollowerAdapter
            adapter;
    private ListView
            listView;
    /**
     * Starts true, and loadFollowers sets it again before enqueueing, so scroll events that arrive
     * before the first response cannot start a second request.
     */
    private boolean
            loading = true;
    /**
     * Null means no scroll position has been recorded for this instance.
     */
    private Integer
            savedFirstVisible, savedScrollOffset;
    private boolean
            initialLoadPending = true;
    /**
     * Counts responses that had a body; while it is zero the request carries no cursor.
     */
    private int
            pageCount = 0;
    /**
     * Size of the most recent page as the server sent it, counted before duplicates are dropped;
     * zero, both initially and after an empty page, stops further paging.
     */
    private int
            lastPageSize = 0;
    String
            facebookId;
    View footerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_follower);

        // With no extras, facebookId stays null and the request is sent with a null facebookId.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            facebookId = bundle.getString("facebookId");
        }
        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.followers_listing_activity_title));

        ((RelativeLayout) findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((Button) findViewById(R.id.backBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        emptyTextView = (TextView) findViewById(R.id.emptyTextView);
        listView = (ListView) findViewById(R.id.list);
        footerView = getLayoutInflater().inflate(R.layout.progressbar_view, null);
        // The footer is added before setAdapter because older platform versions only accept
        // ListView footers before an adapter is set.
        listView.addFooterView(footerView);
        adapter = new FollowerAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new FollowerActivity.EndlessScrollListener());

        // A fresh instance always has the flag set, so each created activity issues exactly one
        // initial request here.
        if (initialLoadPending) {
            initialLoadPending = false;
            loadFollowers();
        }
        // The adapter receives the same list instance that the response callback later fills.
        adapter.setUsers(users);

        if (savedInstanceState != null && savedInstanceState.containsKey("savedFirstVisible")) {
            savedFirstVisible = savedInstanceState.getInt("savedFirstVisible");
            savedScrollOffset = savedInstanceState.getInt("savedScrollOffset");
        }

        // Restores the position recorded in onSaveInstanceState. Null means nothing was recorded
        // for this instance.
        if (savedFirstVisible == null || savedScrollOffset == null)
            return;

        // Example: if item 12 was first visible with its top at -40 px, row 12 is placed 40 px
        // above the top edge, as it was before.
        listView.setSelectionFromTop(savedFirstVisible, savedScrollOffset);
    }

    protected final void loadFollowers() {
        // Set before the call is enqueued so that onScroll cannot start an overlapping request
        // while this one is in flight.
        loading = true;

        footerView.setVisibility(View.VISIBLE);

        GetFollowedUsersRequest request = new GetFollowedUsersRequest();
        request.userId = Utils.getCachedDeviceId(this);
        request.platform = "ANDROID";
        request.language = AppConstants.language;
        request.facebookId = facebookId;
        // Only the first page goes without a cursor; later pages reuse the cursor from the last
        // stored response.
        if (pageCount > 0) {
            request.cursor = Server.followedUsersResponse.cursor;
        }

        // The request is serialized to JSON and signed, and the callback then updates the views.
        Server.api.getFollowedUsers(
                DigitalSignature.sign(Utils.toJson(request))
        ).enqueue(new Callback<GetFollowedUsersResponse>() {
            @Override
            public final void onResponse(Response<GetFollowedUsersResponse> response) {
                if (response.body() != null) {
                    Server.followedUsersResponse = response.body();
                    // Taken from the raw page, so a page made only of duplicates still counts as
                    // non-empty and keeps paging going.
                    lastPageSize = response.body().users.size();
                    for (User user : response.body().users) {
                        if (users.indexOf(user) < 0) {
                            users.add(user);
                        }
                    }
                    adapter.setUsers(users);
                    // Advanced only when a body arrived, so a null body leaves the next request
                    // with the same cursor state.
                    pageCount++;
                }

                loading = false;

                footerView.setVisibility(View.GONE);
                if (users.size() == 0) {
                    emptyTextView.setVisibility(View.VISIBLE);
                } else {
                    emptyTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public final void onFailure(Throwable t) {
                // Failure leaves pageCount and lastPageSize unchanged, and clearing loading lets a
                // later scroll retry the same page.
                loading = false;
                footerView.setVisibility(View.GONE);
                Utils.showToastById(FollowerActivity.this, R.string.networkErrorMessage);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the adapter position of the first visible row and the pixel top of the first
        // child, or 0 if no child is laid out.
        outState.putInt("savedFirstVisible", listView.getFirstVisiblePosition());
        View v = listView.getChildAt(0);
        outState.putInt("savedScrollOffset", (v == null) ? 0 : v.getTop());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Save scroll position
        savedFirstVisible = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        savedScrollOffset = (v == null) ? 0 : v.getTop();
    }

    private class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int threshold = 10;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItems) {
            // totalItems includes the footer row. Example: 30 rows, 8 visible, first visible 12
            // gives 30-8=22 <= 10+12=22, so the next page loads about ten rows before the end.
            if (!loading && totalItems - visibleItemCount <= threshold + firstVisibleItem && lastPageSize != 0) {
                loadFollowers();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
