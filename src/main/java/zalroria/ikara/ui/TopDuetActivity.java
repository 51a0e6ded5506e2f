/*
 * Shows a paged grid of duet recordings that grows as the user scrolls. onCreate wires the views
 * and calls loadRecordings for the first page, and EndlessScrollListener calls it again near the
 * bottom. Each response is appended to the recordings list the adapter was built on, with null
 * placeholders that the span lookup widens. The loading flag keeps scrolling from starting a
 * second request while one runs, and lastCount stops scroll loads after an empty page. The paging
 * cursor lives in the shared Server.trendRecordingsResponse, and MainActivity.topScreenOpen stays
 * true from onCreate until onDestroy.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.TopDuetRecordingsViewRowAdapter;
import zalroria.ikara.common.AutofitRecyclerView;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.TrendRecordingsRequest;
import zalroria.ikara.serializable.TrendRecordingsResponse;

public class TopDuetActivity extends BaseActivity
{
	private TopDuetRecordingsViewRowAdapter adapter = null;
	private AutofitRecyclerView recyclerView;
	/**
	 * Starts true so scroll events before the first answer start no second load; loadRecordings
	 * sets it and every callback path clears it.
	 */
	public boolean loading = true;
	/**
	 * Counts responses that carried a recordings list; while it is zero the request goes out
	 * without a cursor.
	 */
	public int pageCount = 0;
	/**
	 * Size of the last page received; scroll loads stay off while it is zero, both before the
	 * first page arrives and after an empty page.
	 */
	public int lastCount = 0;
	/**
	 * Holds recordings plus null placeholder slots, and is handed to the adapter when the adapter
	 * is built.
	 */
	public ArrayList<Recording> recordings = new ArrayList<>();

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_duet_recording);
		recyclerView = (AutofitRecyclerView) findViewById(R.id.recyclerView);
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
		adapter = new TopDuetRecordingsViewRowAdapter(this, recordings);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addOnScrollListener(new EndlessScrollListener());

		recyclerView.addItemDecoration(new VerticalSpaceItemDecoration());
		recyclerView.setAdapter(this.adapter);
		// the slots that get a null entry in the list span the full row
		((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			// Positions 10, 30, 50 and so on (multiples of ten but not of twenty) and 19, 39, 59
			// and so on (one before a multiple of twenty) take two spans, the same positions where
			// loadRecordings inserts nulls; all other positions take one.
			@Override public int getSpanSize(int position)
			{
				int size = 1;
				if (position != 0 && position != 1)
				{
					if (position % 10 == 0 && position % 20 != 0) size = 2;
					else if (position % 10 == 9 && (position + 1) % 20 == 0) size = 2;
				}
				return size;
			}
		});
		// First page; pageCount is still zero, so no cursor is sent.
		loadRecordings();
		MainActivity.topScreenOpen = true;
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		MainActivity.topScreenOpen = false;
	}

	private class EndlessScrollListener extends RecyclerView.OnScrollListener
	{
		/**
		 * A load starts when the count of items after the last visible one is no more than the
		 * first visible position plus this value.
		 */
		private int threshold = 50;

		@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		{
			int itemCount = ((GridLayoutManager) recyclerView.getLayoutManager()).getItemCount();
			int firstVisiblePos = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
			int currentLastPos = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
			// Example: with 100 items, the first visible at 40 and the last at 55, 45 <= 90, so
			// the next page loads if no load is running and the last page was not empty.
			if (!TopDuetActivity.this.loading && itemCount - currentLastPos <= firstVisiblePos + threshold && TopDuetActivity.this.lastCount != 0) TopDuetActivity.this.loadRecordings();
		}

		@Override public void onScrollStateChanged(RecyclerView recyclerView, int newState)
		{
		}
	}

	protected final void loadRecordings()
	{
		this.loading = true;
		TrendRecordingsRequest topRequest = new TrendRecordingsRequest();
		topRequest.userId = Utils.getCachedDeviceId(this);
		topRequest.language = AppConstants.language;
		topRequest.type = 1;
		topRequest.platform = "ANDROID";
		topRequest.version = String.valueOf(Utils.getVersionCode(this));
		// Later pages continue from the cursor that the previous response stored; onResponse also
		// writes into Server.trendRecordingsResponse, so that object must already be non-null.
		if (this.pageCount != 0) topRequest.cursor = Server.trendRecordingsResponse.cursor;
		// The request is turned into JSON and signed before the call is made; the callback fires
		// after this method has returned.
		Call<TrendRecordingsResponse> call = Server.api.getTrendRecordings(DigitalSignature2.sign(Utils.toJson(topRequest)));
		call.enqueue(new Callback<TrendRecordingsResponse>()
		{
			@Override public final void onResponse(Response<TrendRecordingsResponse> response)
			{
				if (response.body() == null)
				{
					// No body: the adapter is told the end is reached, and pageCount and lastCount
					// are left as they were.
					TopDuetActivity.this.adapter.setEndReached();
					TopDuetActivity.this.adapter.notifyDataSetChanged();
					TopDuetActivity.this.loading = false;
					return;
				}
				// The cursor is updated before the recordings check, so it advances even when the
				// body has no list.
				Server.trendRecordingsResponse.cursor = response.body().cursor;
				if (response.body().recordings != null)
				{
					lastCount = response.body().recordings.size();
					for (Recording r2 : response.body().recordings)
					{
						// Example: with 10 entries held, a null goes in at index 10 and the
						// recording at 11; with 19 held, a null goes at 19 and the recording at
						// 20. A recording already held (by equals) is not added again, but a
						// placeholder due at that size is still added.
						int size = TopDuetActivity.this.recordings.size();
						if (size % 10 == 0 && size % 20 != 0)
						{
							TopDuetActivity.this.recordings.add(null);
							if (!TopDuetActivity.this.recordings.contains(r2)) TopDuetActivity.this.recordings.add(r2);
						}
						else if (size % 10 == 9 && (size + 1) % 20 == 0)
						{
							TopDuetActivity.this.recordings.add(null);
							if (!TopDuetActivity.this.recordings.contains(r2)) TopDuetActivity.this.recordings.add(r2);
						}
						else if (!TopDuetActivity.this.recordings.contains(r2)) TopDuetActivity.this.recordings.add(r2);
					}
					// An empty page marks the end in the adapter, and its lastCount of zero also
					// stops further scroll loads.
					if (lastCount == 0) TopDuetActivity.this.adapter.setEndReached();
					TopDuetActivity.this.adapter.notifyDataSetChanged();
					TopDuetActivity.this.pageCount++;
				}
				TopDuetActivity.this.loading = false;
			}

			@Override public final void onFailure(Throwable t)
			{
				// On failure, paging ends in the adapter and the error is passed to
				// showNetworkErrorIfTimeout.
				TopDuetActivity.this.adapter.setEndReached();
				TopDuetActivity.this.adapter.notifyDataSetChanged();
				TopDuetActivity.this.loading = false;
				TopDuetActivity.this.showNetworkErrorIfTimeout(t);
			}
		});
	}

	public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration
	{
		private final int spacing;

		public VerticalSpaceItemDecoration()
		{
			// Bottom gap, in pixels, added under every item.
			this.spacing = 20;
		}

		@Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			outRect.bottom = this.spacing;
		}
	}
}
