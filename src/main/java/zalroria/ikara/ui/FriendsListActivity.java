/*
 * Lists the current user's Facebook friends, or the users matching a typed search, in one paged
 * list that both modes share. When the query is empty, a signed friends request is sent through
 * getFollowingUsers; otherwise searchUsers is called. Both callbacks feed appendUsers, which
 * updates the paging counters that the scroll listener checks. requestId tags every request so
 * that responses from a search that has been replaced are dropped. A header row opens the
 * nearby-users screen or a Facebook connect dialog, and Facebook results coming back through
 * onActivityResult are forwarded to a static CallbackManager created in onCreate.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.FriendsAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetFacebookFriendsRequest;
import zalroria.ikara.serializable.GetFollowingUsersResponse;
import zalroria.ikara.serializable.SearchUsersRequest;
import zalroria.ikara.serializable.SearchUsersResponse;
import zalroria.ikara.serializable.User;

public class FriendsListActivity extends BaseActivity {
    public ArrayList<User>
            users = new ArrayList<>();
    private FriendsAdapter
            adapter;
    private ListView
            listView;
    private ProgressBar
            progressBar;
    private boolean
            loading = true;
    private boolean
            initialLoadPending = true;
    private int
            pageCount = 0;
    private int
            lastPageSize = 0;
    /**
     * An empty string selects friends mode; any other value selects search mode with this text.
     */
    private String
            query = "";
    private Integer
            savedFirstVisible, savedScrollOffset;
    /**
     * Incremented for each request; a callback acts only if its captured id still equals this
     * value.
     */
    private int
            requestId = 0;
    /**
     * Holds the last friends-mode response so that the next friends page can take its cursor.
     */
    private GetFollowingUsersResponse
            friendsResponse;
    /**
     * Static and recreated in each onCreate, so it refers to the manager of the most recently
     * created instance.
     */
    public static CallbackManager callbackManager;
    private EditText
            searchField;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results, such as those from a Facebook login started from this screen,
        // to the callback manager; this needs onCreate to have run first.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends);
        callbackManager = CallbackManager.Factory.create();

        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.friend_listing_activity_title));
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

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        listView = (ListView) findViewById(R.id.list);

        View headerView = getLayoutInflater().inflate(R.layout.friend_header_view, null);
        ((RelativeLayout) headerView.findViewById(R.id.see_nearby_users_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a linked Facebook id, a connect dialog is shown instead of opening the
                // nearby-users screen.
                if (MainActivity.currentUser.facebookId != null) {
                    Intent intent = new Intent(FriendsListActivity.this, NearByUserActivity.class);
                    startActivity(intent);
                } else {
                    new FacebookConnectDialog(FriendsListActivity.this).show();
                }
            }
        });
        adapter = new FriendsAdapter(this);
        // The header becomes row 0, so list positions and the scroll listener's totals include it.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new EndlessScrollListener());

        // With no linked Facebook id nothing loads, lastPageSize stays 0 and scrolling never
        // fetches; only a search fills the list.
        if (MainActivity.currentUser.facebookId != null) {
            if (initialLoadPending) {
                initialLoadPending = false;
                loadUsers();
            }
            adapter.setUsers(users);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("savedFirstVisible")) {
            savedFirstVisible = savedInstanceState.getInt("savedFirstVisible");
            savedScrollOffset = savedInstanceState.getInt("savedScrollOffset");
        }

        // Restores the saved row and pixel offset only when both were recorded.
        if (savedFirstVisible != null && savedScrollOffset != null) {
            listView.setSelectionFromTop(savedFirstVisible, savedScrollOffset);
        }

        searchField = (EditText) findViewById(R.id.search_field);
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Reacting only on ACTION_UP keeps one key press from running the search twice,
                // and returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                    // Trimmed input, so a query of only spaces returns the screen to friends mode.
                    query = searchField.getText().toString().trim();
                    MainActivity.onSearch();
                    // The paging state is reset before loadUsers so that the new query starts with
                    // no cursor on an empty list.
                    pageCount = 0;
                    users.clear();
                    adapter.notifyDataSetChanged();
                    loadUsers();
                    return true;
                }
                return false;
            }
        });
    }

    protected final void loadUsers() {
        loading = true;
        // The id is captured final for the callbacks; a later loadUsers call increments requestId
        // and makes this request's results stale.
        final int id = ++requestId;

        // The progress bar is shown here and hidden to INVISIBLE in appendUsers once a current
        // request finishes.
        progressBar.setVisibility(View.VISIBLE);

        if (query.equals("")) {
            GetFacebookFriendsRequest request = new GetFacebookFriendsRequest();
            request.userId = Utils.getCachedDeviceId(this);
            request.language = AppConstants.language;
            request.platform = "ANDROID";
            request.facebookId = MainActivity.currentUser.facebookId;
            // Any page after the first continues from the cursor of the last friends response.
            if (pageCount != 0) {
                // Reads the cursor from the last friends response received by this screen.
                request.cursor = friendsResponse.cursor;
            }
            Server.api.getFollowingUsers(
                    DigitalSignature.sign(Utils.toJson(request))
            ).enqueue(new Callback<GetFollowingUsersResponse>() {
                @Override
                public final void onResponse(Response<GetFollowingUsersResponse> response) {
                    // A stale response returns early and leaves loading and the progress bar to
                    // the newer request.
                    if (id != requestId) {
                        return;
                    }
                    if (response.body() != null) {
                        // The body is stored both in the shared Server field and in
                        // friendsResponse; only friendsResponse supplies the friends-mode cursor.
                        Server.followingUsersResponse = response.body();
                        friendsResponse = response.body();
                    }
                    // A null body is passed as null, so appendUsers only clears the loading state.
                    appendUsers(response.body() != null ? response.body().users : null);
                }

                @Override
                public final void onFailure(Throwable t) {
                    // Stale failures are ignored as well, so they cannot clear loading while a
                    // newer request is still running.
                    if (id == requestId) {
                        appendUsers(null);
                    }
                }
            });
        } else {
            SearchUsersRequest request = new SearchUsersRequest();
            request.userId = Utils.getCachedDeviceId(this);
            request.language = AppConstants.language;
            // The Facebook id is added to search requests only when the current user has one
            // linked.
            if (MainActivity.currentUser.facebookId != null) {
                request.facebookId = MainActivity.currentUser.facebookId;
            }
            request.query = query;
            if (pageCount == 0) {
                request.cursor = null;
            } else {
                // Search paging continues from the cursor stored in the shared
                // Server.searchUsersResponse.
                request.cursor = Server.searchUsersResponse.cursor;
            }
            Server.api.searchUsers(
                    DigitalSignature.sign(Utils.toJson(request))
            ).enqueue(new Callback<SearchUsersResponse>() {
                @Override
                public final void onResponse(Response<SearchUsersResponse> response) {
                    if (id != requestId) {
                        return;
                    }
                    if (response.body() != null) {
                        Server.searchUsersResponse = response.body();
                    }
                    appendUsers(response.body() != null ? response.body().users : null);
                }

                @Override
                public final void onFailure(Throwable t) {
                    if (id == requestId) {
                        appendUsers(null);
                    }
                }
            });
        }
    }

    /**
     * Shared end step for both modes: null means failure or an empty body and only resets the
     * loading state. Otherwise the page is merged without duplicates, the adapter is refreshed and
     * the page counter advances.
     */
    public final void appendUsers(List<User> result) {
        if (result != null) {
            // Uses the raw page size, so a page of only duplicates still allows further paging.
            lastPageSize = result.size();

            for (User user : result) {
                if (users.indexOf(user) < 0) {
                    users.add(user);
                }
            }

            adapter.setUsers(users);
            pageCount++;
        }

        loading = false;

        // INVISIBLE rather than GONE keeps the progress bar's space in the layout.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View v = listView.getChildAt(0);
        outState.putInt("savedFirstVisible", listView.getFirstVisiblePosition());
        // Stores the first visible position, which counts the header, and the top of the first
        // child, or 0 when no child exists.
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
            // totalItems counts the header row. Example: 31 rows, 9 visible, first visible 12
            // gives 31-9=22 <= 10+12=22, so loading starts.
            if (!loading && totalItems - visibleItemCount <= threshold + firstVisibleItem && lastPageSize != 0) {
                loadUsers();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
