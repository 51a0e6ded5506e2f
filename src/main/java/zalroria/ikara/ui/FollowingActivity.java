/*
 * Shows a paged list of the users that the account identified by the intent's facebookId follows,
 * appending each signed response page to the list. onCreate builds the list, its progress footer
 * and scroll listener, and starts the first load. loadFollowing and its callback keep the loading
 * flag, page counter and last page size, which the scroll listener checks before fetching more.
 * The next-page cursor is read from the shared Server.followingUsersResponse, which each response
 * with a body overwrites. Unlike the followers screen, no scroll position is saved or restored.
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
import zalroria.ikara.adapter.FollowingAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetFollowingUsersRequest;
import zalroria.ikara.serializable.GetFollowingUsersResponse;
import zalroria.ikara.serializable.User;

public class FollowingActivity extends AppCompatActivity {

    /**
     * Progress row attached as a list footer; it is visible while a request runs and hidden once
     * it ends either way.
     */
    View footerView;
    TextView
            emptyTextView;
    public ArrayList<User>
            users = new ArrayList<>();
    private FollowingAdapter
            adapter;
    private ListView
            listView;
    /**
     * True from construction so that scroll callbacks before the first response do not trigger
     * another load.
     */
    private boolean
            loading = true;
    private boolean
            initialLoadPending = true;
    private int
            pageCount = 0;
    /**
     * Zero before any page and after an empty page; in both cases the scroll listener stops
     * requesting more.
     */
    private int
            lastPageSize = 0;
    String
            facebookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_following);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // The facebookId is left null if the intent carries no extras.
            facebookId = bundle.getString("facebookId");
        }
        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.followings_listing_activity_title));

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
        listView.addFooterView(footerView);
        adapter = new FollowingAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new FollowingActivity.EndlessScrollListener());

        // Guards the single initial request made by each new instance.
        if (initialLoadPending) {
            initialLoadPending = false;
            loadFollowing();
        }
        adapter.setUsers(users);
    }

    protected final void loadFollowing() {
        loading = true;

        footerView.setVisibility(View.VISIBLE);

        GetFollowingUsersRequest request = new GetFollowingUsersRequest();
        request.userId = Utils.getCachedDeviceId(this);
        request.platform = "ANDROID";
        request.language = AppConstants.language;
        request.facebookId = facebookId;
        // The first request sends no cursor; later ones continue from the cursor of the last
        // stored response.
        if (pageCount > 0) {
            request.cursor = Server.followingUsersResponse.cursor;
        }

        Server.api.getFollowingUsers(
                DigitalSignature.sign(Utils.toJson(request))
        ).enqueue(new Callback<GetFollowingUsersResponse>() {
            @Override
            public final void onResponse(Response<GetFollowingUsersResponse> response) {
                if (response.body() != null) {
                    Server.followingUsersResponse = response.body();
                    // Counts the page before duplicates are removed, so only a truly empty page
                    // ends paging.
                    lastPageSize = response.body().users.size();
                    for (User user : response.body().users) {
                        // Deduplicates by User.equals; this is a linear scan, so each page costs
                        // about page size times list size comparisons.
                        if (users.indexOf(user) < 0) {
                            users.add(user);
                        }
                    }
                    adapter.setUsers(users);
                    pageCount++;
                }

                // Cleared whether or not a body arrived, so a null body does not block later
                // scrolling.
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
                // The page counters are untouched on failure, so the next scroll near the end
                // retries from the same cursor.
                loading = false;
                footerView.setVisibility(View.GONE);
                Utils.showToastById(FollowingActivity.this, R.string.networkErrorMessage);
            }
        });
    }

    private class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int threshold = 10;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItems) {
            // Example: with 40 rows including the footer, 10 visible and first visible 20,
            // 40-10=30 <= 10+20=30 triggers the next page.
            if (!loading && totalItems - visibleItemCount <= threshold + firstVisibleItem && lastPageSize != 0) {
                loadFollowing();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
