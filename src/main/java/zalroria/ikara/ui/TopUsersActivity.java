/*
 * Lists top users for one of three tabs, sending the tab index as the request type and loading
 * further pages as the user scrolls. A tab click resets pageCount and the users list and calls
 * loadUsers with its index, and EndlessScrollListener calls it again near the end for selectedTab.
 * A response is applied only if its type still equals selectedTab; its users are then appended
 * with null placeholders and the list is handed to the adapter through setUsers. The whole last
 * body is kept in Server.topUsersResponse, whose cursor feeds the next page, and the footer and
 * empty view follow the loading state.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.TopUserAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.TopUsersRequest;
import zalroria.ikara.serializable.TopUsersResponse;
import zalroria.ikara.serializable.User;

public class TopUsersActivity extends BaseActivity
{


	/**
	 * Progress row added as the list footer; shown while loadUsers waits, then set to GONE.
	 */
	View loadingFooter;
	Button firstTab;


	Button secondTab;


	Button thirdTab;

	/**
	 * Shown only when a finished request leaves users empty, and hidden on every tab switch.
	 */
	TextView emptyView;

	private TopUserAdapter adapter;
	private ListView listView;
	/**
	 * Users plus null placeholder slots, passed to the adapter after each page.
	 */
	public ArrayList<User> users = new ArrayList<>();
	/**
	 * Starts true; cleared by onFailure and by onResponse for the current tab, so scroll loads
	 * wait for the request in flight.
	 */
	private boolean loading = true;
	private int pageCount = 0;
	/**
	 * Size of the last page; while it is zero (before the first page or after an empty one),
	 * scroll loads are blocked.
	 */
	private int lastCount = 0;
	/**
	 * Tab index, 0 to 2; loadUsers keeps the value it was called with so that answers for an
	 * earlier tab can be told apart.
	 */
	int selectedTab = 0;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_user);
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.back_btn_onclick);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				finish();
			}
		});
		Button backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.listView);
		emptyView = (TextView) findViewById(R.id.empty_view);
		firstTab = (Button) findViewById(R.id.first_tab);
		firstTab.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// A click on the selected tab is ignored; otherwise the tabs are restyled, the
				// list is cleared and page zero of this tab is requested.
				if (selectedTab != 0)
				{
					emptyView.setVisibility(View.GONE);
					firstTab.setBackgroundResource(R.drawable.top_recordings_selected_tab_normal);
					firstTab.setTextColor(ContextCompat.getColor(TopUsersActivity.this, R.color.White));
					secondTab.setBackgroundResource(R.drawable.top_recording_normal_tab_normal);
					secondTab.setTextColor(ContextCompat.getColor(TopUsersActivity.this, R.color.DarkGray));
					thirdTab.setBackgroundResource(R.drawable.top_recordings_normal_tab_normal);
					thirdTab.setTextColor(ContextCompat.getColor(TopUsersActivity.this, R.color.DarkGray));
					// pageCount is reset before loadUsers so this tab's first request goes out
					// without the old tab's cursor.
					pageCount = 0;
					users.clear();
					adapter.notifyDataSetChanged();
					selectedTab = 0;
					loadUsers(0);
				}
			}
		});
		secondTab = (Button) findViewById(R.id.second_tab);
		secondTab.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				if (selectedTab != 1)
				{
					emptyView.setVisibility(View.GONE);
					firstTab.setBackgroundResource(R.drawable.top_recordings_normal_tab_normal);
					firstTab.setTextColor(ContextCompat.getColor(TopUsersActivity.this, R.color.DarkGray));
					secondTab.setBackgroundResource(R.drawable.top_recording_selected_tab_normal);
					secondTab.setTextColor(ContextCompat.getColor(TopUsersActivity.this, R.color.White));
					thirdTab.setBackgroundResource(R.drawable.top_recordings_normal_tab_normal);
					thirdTab.setTextColor(ContextCompat.getColor(TopUsersActivity.this, R.color.DarkGray));
					pageCount = 0;
					users.clear();
					adapter.notifyDataSetChanged();
					selectedTab = 1;
					loadUsers(1);
				}
			}
		});
		thirdTab = (Button) findViewById(R.id.third_tab);
		thirdTab.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				if (selectedTab != 2)
				{
					emptyView.setVisibility(View.GONE);
					firstTab.setBackgroundResource(R.drawable.top_recordings_normal_tab_normal);
					firstTab.setTextColor(ContextCompat.getColor(TopUsersActivity.this, R.color.DarkGray));
					secondTab.setBackgroundResource(R.drawable.top_recording_normal_tab_normal);
					secondTab.setTextColor(ContextCompat.getColor(TopUsersActivity.this, R.color.DarkGray));
					thirdTab.setBackgroundResource(R.drawable.top_recordings_selected_tab_normal);
					thirdTab.setTextColor(ContextCompat.getColor(TopUsersActivity.this, R.color.White));
					pageCount = 0;
					users.clear();
					adapter.notifyDataSetChanged();
					selectedTab = 2;
					loadUsers(2);
				}
			}
		});
		// The footer is added before setAdapter, as older Android versions require.
		loadingFooter = getLayoutInflater().inflate(R.layout.list_progress, null);
		listView.addFooterView(loadingFooter);
		adapter = new TopUserAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new EndlessScrollListener());
		// Initial load for tab 0, the starting value of selectedTab.
		loadUsers(0);
	}


	private class EndlessScrollListener implements AbsListView.OnScrollListener
	{
		private int threshold = 10;

		@Override public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// Example: with 30 items counted, 10 visible and the first at 10, 20 <= 20, so the
			// next page of the current tab loads, provided nothing is loading and the last page
			// was not empty.
			if (!TopUsersActivity.this.loading && totalItemCount - visibleItemCount <= firstVisibleItem + threshold && TopUsersActivity.this.lastCount != 0)
			{
				if (selectedTab == 0) TopUsersActivity.this.loadUsers(0);
				if (selectedTab == 1) TopUsersActivity.this.loadUsers(1);
				if (selectedTab == 2) TopUsersActivity.this.loadUsers(2);
			}
		}
	}

	protected final void loadUsers(int type)
	{
		this.loading = true;
		loadingFooter.setVisibility(View.VISIBLE);
		TopUsersRequest topUsersRequest = new TopUsersRequest();
		topUsersRequest.userId = Utils.getCachedDeviceId(this);
		topUsersRequest.language = AppConstants.language;
		topUsersRequest.platform = "ANDROID";
		// The version is sent as the version name string.
		topUsersRequest.version = String.valueOf(Utils.getVersionName(this));
		topUsersRequest.type = type;
		// facebookId is sent only when a current user exists and has one.
		if (MainActivity.currentUser != null)
		{
			if (MainActivity.currentUser.facebookId != null)
			{
				topUsersRequest.facebookId = MainActivity.currentUser.facebookId;
			}
		}
		// Pages after the first continue from the cursor of the last stored body; pageCount only
		// grows after a body is stored there, so the body is set by then.
		if (this.pageCount > 0)
		{
			topUsersRequest.cursor = Server.topUsersResponse.cursor;
		}
		Call<TopUsersResponse> call = Server.api.topUsers(DigitalSignature2.sign(Utils.toJson(topUsersRequest)));
		// Captured so the callback can compare the tab it was made for with the tab shown when the
		// answer arrives.
		final int requestType = type;
		call.enqueue(new Callback<TopUsersResponse>()
		{
			@Override public final void onResponse(Response<TopUsersResponse> response)
			{
				// an answer for a tab that is no longer shown is ignored
				if (requestType != selectedTab) return;
				// stored only when non-null; the next page's cursor comes from this body
				if (response.body() != null)
				{
					Server.topUsersResponse = response.body();
					// A non-null body is expected to carry a non-null users list, whose size
					// decides whether scroll loads continue.
					lastCount = response.body().users.size();
					for (User r2 : response.body().users)
					{
						// Example: with 5 entries held, a null goes in at index 5 and the user at
						// 6; with 15 held, the null goes at 15. Users already present (by equals)
						// are not added again.
						int size = TopUsersActivity.this.users.size();
						// a null placeholder goes in at every odd multiple of five
						if (size % 5 == 0 && size % 2 != 0)
						{
							TopUsersActivity.this.users.add(null);
							if (!TopUsersActivity.this.users.contains(r2)) TopUsersActivity.this.users.add(r2);
						}
						else if (!TopUsersActivity.this.users.contains(r2)) TopUsersActivity.this.users.add(r2);
					}
					TopUsersActivity.this.adapter.setUsers(users);
					TopUsersActivity.this.pageCount++;
				}
				TopUsersActivity.this.loading = false;
				// GONE rather than INVISIBLE, so the footer takes no space while idle.
				TopUsersActivity.this.loadingFooter.setVisibility(View.GONE);
				if (TopUsersActivity.this.users.size() != 0) TopUsersActivity.this.emptyView.setVisibility(View.GONE);
				else TopUsersActivity.this.emptyView.setVisibility(View.VISIBLE);
			}

			@Override public final void onFailure(Throwable t)
			{
				// Failure keeps the list, pageCount and the stored cursor, so a later scroll load
				// repeats the same request.
				TopUsersActivity.this.loading = false;
				if (TopUsersActivity.this.users.size() != 0) TopUsersActivity.this.emptyView.setVisibility(View.GONE);
				else TopUsersActivity.this.emptyView.setVisibility(View.VISIBLE);
				TopUsersActivity.this.loadingFooter.setVisibility(View.GONE);
				TopUsersActivity.this.showNetworkErrorIfTimeout(t);
			}
		});
	}
}
