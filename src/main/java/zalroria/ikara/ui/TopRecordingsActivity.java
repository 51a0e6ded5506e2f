/*
 * Lists top recordings for one of three tabs, sending the tab index as the request type and
 * fetching more pages as the user scrolls. A tab click resets pageCount and the recordings list,
 * then calls loadRecordings with its index, and EndlessScrollListener calls it again near the end
 * using selectedTab. Each call replaces currentCall, so only the latest call's response changes
 * the list. That response adds null placeholders and hands the list to the adapter through
 * setRecordings. The footer spinner shows while a request runs, the empty view shows when a
 * finished request leaves the list empty, and the paging cursor lives in the shared
 * Server.topRecordingsResponses.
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
import zalroria.ikara.adapter.TopRecordingsViewRowAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.TopRecordingsRequest;
import zalroria.ikara.serializable.TopRecordingsResponse;

public class TopRecordingsActivity extends BaseActivity
{
	Button firstTab;


	Button secondTab;


	Button thirdTab;

	/**
	 * Shown only after a request finishes with the list still empty, and hidden on every tab
	 * switch.
	 */
	TextView emptyView;



	/**
	 * Progress row added as the list footer; visible while a request runs, then INVISIBLE, which
	 * keeps its space.
	 */
	View loadingFooter;

	private ListView listView;
	private TopRecordingsViewRowAdapter adapter = null;
	public boolean loading = true;
	public int pageCount = 0;
	/**
	 * Size of the last page; while it is zero (before the first page or after an empty one),
	 * scroll loads are blocked.
	 */
	private int lastCount = 0;
	/**
	 * The most recent call from loadRecordings; onResponse compares its own call with this one to
	 * drop answers made stale by a tab switch or a newer load.
	 */
	private Call<TopRecordingsResponse> currentCall;
	/**
	 * Index of the highlighted tab, 0 to 2, which is also sent as the request type.
	 */
	int selectedTab = 0;
	public ArrayList<Recording> recordings = new ArrayList<>();

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_recording);
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.back_btn_onclick);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				finish();
			}
		});
		Button back = (Button) findViewById(R.id.back_btn);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				finish();
			}
		});
		emptyView = (TextView) findViewById(R.id.empty_view);
		firstTab = (Button) findViewById(R.id.first_tab);
		firstTab.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// A click on the tab already selected does nothing; otherwise all three tabs are
				// restyled, the list is emptied and page zero of this tab is requested.
				if (selectedTab != 0)
				{
					emptyView.setVisibility(View.GONE);
					firstTab.setBackgroundResource(R.drawable.top_recordings_selected_tab_normal);
					firstTab.setTextColor(ContextCompat.getColor(TopRecordingsActivity.this, R.color.White));
					secondTab.setBackgroundResource(R.drawable.top_recording_normal_tab_normal);
					secondTab.setTextColor(ContextCompat.getColor(TopRecordingsActivity.this, R.color.DarkGray));
					thirdTab.setBackgroundResource(R.drawable.top_recordings_normal_tab_normal);
					thirdTab.setTextColor(ContextCompat.getColor(TopRecordingsActivity.this, R.color.DarkGray));
					// pageCount goes back to zero so this tab's first request carries no cursor
					// from the old tab.
					pageCount = 0;
					recordings.clear();
					adapter.notifyDataSetChanged();
					selectedTab = 0;
					loadRecordings(0);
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
					firstTab.setTextColor(ContextCompat.getColor(TopRecordingsActivity.this, R.color.DarkGray));
					secondTab.setBackgroundResource(R.drawable.top_recording_selected_tab_normal);
					secondTab.setTextColor(ContextCompat.getColor(TopRecordingsActivity.this, R.color.White));
					thirdTab.setBackgroundResource(R.drawable.top_recordings_normal_tab_normal);
					thirdTab.setTextColor(ContextCompat.getColor(TopRecordingsActivity.this, R.color.DarkGray));
					// Same reset as the first tab, for type 1.
					pageCount = 0;
					recordings.clear();
					adapter.notifyDataSetChanged();
					selectedTab = 1;
					loadRecordings(1);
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
					firstTab.setTextColor(ContextCompat.getColor(TopRecordingsActivity.this, R.color.DarkGray));
					secondTab.setBackgroundResource(R.drawable.top_recording_normal_tab_normal);
					secondTab.setTextColor(ContextCompat.getColor(TopRecordingsActivity.this, R.color.DarkGray));
					thirdTab.setBackgroundResource(R.drawable.top_recordings_selected_tab_normal);
					thirdTab.setTextColor(ContextCompat.getColor(TopRecordingsActivity.this, R.color.White));
					// Same reset again, for type 2.
					pageCount = 0;
					recordings.clear();
					adapter.notifyDataSetChanged();
					selectedTab = 2;
					loadRecordings(2);
				}
			}
		});
		// The footer is added before setAdapter, which older Android versions require for ListView
		// footers.
		loadingFooter = getLayoutInflater().inflate(R.layout.list_progress, null);
		listView = (ListView) findViewById(R.id.recyclerView);
		listView.addFooterView(loadingFooter);
		adapter = new TopRecordingsViewRowAdapter(this);
		listView.setOnScrollListener(new EndlessScrollListener());
		listView.setAdapter(adapter);
		// First page of tab 0, matching the starting value of selectedTab.
		loadRecordings(0);
		MainActivity.topScreenOpen = true;
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		MainActivity.topScreenOpen = false;
	}

	private class EndlessScrollListener implements AbsListView.OnScrollListener
	{
		private int threshold = 50;

		@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// Example: with 60 items counted, 10 visible and the first at 0, 50 <= 50, so the next
			// page loads. The check also needs a non-empty list, a non-empty last page and no load
			// running.
			if (!TopRecordingsActivity.this.loading && lastCount != 0 && totalItemCount - visibleItemCount <= firstVisibleItem + threshold && TopRecordingsActivity.this.recordings.size() != 0)
			{
				// Maps selectedTab back to the type argument; a value outside 0 to 2 starts no
				// load.
				if (selectedTab == 0) TopRecordingsActivity.this.loadRecordings(0);
				if (selectedTab == 1) TopRecordingsActivity.this.loadRecordings(1);
				if (selectedTab == 2) TopRecordingsActivity.this.loadRecordings(2);
			}
		}

		@Override public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}
	}

	protected final void loadRecordings(int type)
	{
		// The footer is shown here and hidden on each return path, except a response dropped as
		// stale, which leaves that to the newer call.
		loadingFooter.setVisibility(View.VISIBLE);
		this.loading = true;
		TopRecordingsRequest topRequest = new TopRecordingsRequest();
		topRequest.userId = Utils.getCachedDeviceId(this);
		topRequest.language = AppConstants.language;
		topRequest.platform = "ANDROID";
		topRequest.version = String.valueOf(Utils.getVersionCode(this));
		topRequest.type = type;
		// Only first pages go without a cursor; later pages reuse the one in slot 0 of
		// Server.topRecordingsResponses, so that slot must hold a response by then.
		if (this.pageCount != 0) topRequest.cursor = Server.topRecordingsResponses.get(0).cursor;
		final Call<TopRecordingsResponse> call = Server.api.getTopRecordings(DigitalSignature2.sign(Utils.toJson(topRequest)));
		currentCall = call;
		call.enqueue(new Callback<TopRecordingsResponse>()
		{
			@Override public final void onResponse(Response<TopRecordingsResponse> response)
			{
				// an answer to a request that is no longer the latest is dropped
				if (call != currentCall) return;
				// No body: the list is left as it was, the empty view is set from its size and the
				// footer is hidden.
				if (response.body() == null)
				{
					if (TopRecordingsActivity.this.recordings.size() != 0) TopRecordingsActivity.this.emptyView.setVisibility(View.GONE);
					else TopRecordingsActivity.this.emptyView.setVisibility(View.VISIBLE);
					TopRecordingsActivity.this.loading = false;
					TopRecordingsActivity.this.loadingFooter.setVisibility(View.INVISIBLE);
					return;
				}
				// The body replaces slot 0, so the next page's cursor comes from it, and its
				// recordings are passed to Server.cacheRecordings.
				Server.topRecordingsResponses.set(0, response.body());
				Server.cacheRecordings(Server.topRecordingsResponses.get(0).recordings);
				if (response.body().recordings != null)
				{
					lastCount = response.body().recordings.size();
					for (Recording r2 : response.body().recordings)
					{
						// Example: with 5 entries held, a null goes in at index 5 and the
						// recording at 6; with 15 held, the null goes at 15. Recordings already in
						// the list (by equals) are skipped.
						int size = TopRecordingsActivity.this.recordings.size();
						// a null placeholder goes in at every odd multiple of five
						if (size % 5 == 0 && size % 2 != 0)
						{
							TopRecordingsActivity.this.recordings.add(null);
							if (!TopRecordingsActivity.this.recordings.contains(r2)) TopRecordingsActivity.this.recordings.add(r2);
						}
						else if (!TopRecordingsActivity.this.recordings.contains(r2)) TopRecordingsActivity.this.recordings.add(r2);
					}
					// The adapter receives the same list object on every page; pageCount counts
					// only responses that carried a list.
					TopRecordingsActivity.this.adapter.setRecordings(recordings);
					TopRecordingsActivity.this.pageCount++;
				}
				if (TopRecordingsActivity.this.recordings.size() != 0) TopRecordingsActivity.this.emptyView.setVisibility(View.GONE);
				else TopRecordingsActivity.this.emptyView.setVisibility(View.VISIBLE);
				TopRecordingsActivity.this.loading = false;
				TopRecordingsActivity.this.loadingFooter.setVisibility(View.INVISIBLE);
			}

			@Override public final void onFailure(Throwable t)
			{
				// Failure leaves the list, pageCount and the stored cursor as they were, so a
				// later scroll load sends the same request again.
				TopRecordingsActivity.this.adapter.notifyDataSetChanged();
				if (TopRecordingsActivity.this.recordings.size() != 0) TopRecordingsActivity.this.emptyView.setVisibility(View.GONE);
				else TopRecordingsActivity.this.emptyView.setVisibility(View.VISIBLE);
				TopRecordingsActivity.this.loading = false;
				TopRecordingsActivity.this.loadingFooter.setVisibility(View.INVISIBLE);
				TopRecordingsActivity.this.showNetworkErrorIfTimeout(t);
			}
		});
	}
}
