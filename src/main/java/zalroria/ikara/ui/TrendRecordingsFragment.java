/*
 * Shows trending recordings in a grid that grows one page at a time from the server. The list,
 * page counter, last page size and loading flag are static, so they outlive the fragment and a
 * recreated view reuses rows already loaded. loadRecordings sends a signed request, appends each
 * page with null placeholder rows, saves the list in shared preferences and refreshes the adapter.
 * The span lookup widens the same positions where those nulls sit, and the scroll listener calls
 * loadRecordings again as the user nears the end.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.TrendRecordingsViewRowAdapter;
import zalroria.ikara.common.AutofitRecyclerView;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Banner;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.TrendRecordingsRequest;
import zalroria.ikara.serializable.TrendRecordingsResponse;

public class TrendRecordingsFragment extends BaseFragment {
	/**
	 * Starts true, so the scroll listener cannot fetch before the first load ends; each response
	 * or failure sets it back to false.
	 */
	public static boolean isLoading = true;
	public static int pageCount = 0;
	public static int lastPageSize = 0;
	/**
	 * Holds recordings mixed with null placeholder rows; every instance shares it and only
	 * loadRecordings fills it.
	 */
	public static ArrayList<Recording> recordings = new ArrayList<Recording>();
	public static ArrayList<Banner> banners = new ArrayList<Banner>();
	private TrendRecordingsViewRowAdapter adapter = null;
	private Context context = null;
	private AutofitRecyclerView recyclerView = null;

	public TrendRecordingsFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		context = this.getActivity();

		View v = inflater.inflate(R.layout.fragment_grid_recordingrow,
				container, false);
		recyclerView = (AutofitRecyclerView) v
				.findViewById(R.id.gridSongListView);

		if (recordings == null) {
			recordings = new ArrayList<Recording>();
			adapter = new TrendRecordingsViewRowAdapter(context, recordings);
			recyclerView.setAdapter(adapter);
			loadRecordings();
		} else {
			// A kept list is reused, and its nonzero size lets the scroll listener keep paging.
			lastPageSize = recordings.size();
			adapter = new TrendRecordingsViewRowAdapter(context, recordings);
			recyclerView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addOnScrollListener(new EndlessScrollListener());
		recyclerView
				.addItemDecoration(new VerticalSpaceItemDecoration());
		recyclerView.setAdapter(adapter);

		((GridLayoutManager) recyclerView.getLayoutManager())
				.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

					@Override
					public int getSpanSize(int position) {
						// Position 0 spans the full row; multiples of 20 and positions 11, 31, 51
						// and so on take two spans. For example, 31 % 10 == 1 and (31 - 11) % 20
						// == 0. These are the indexes where loadRecordings inserts nulls.
						int result = 1;
						if (position == 0) {
							return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
						} else if (position == 1) {
							return 1;
						} else if (position % 20 == 0) {
							return 2;
						} else if ((position % 10 == 1)
								&& ((position - 11) % 20 == 0)
								&& ((position - 11) % 2 == 0)) {
							return 2;
						}

						return result;
					}
				});

		// Covers a kept but empty list, such as one left by an empty or failed first response.
		if (recordings.isEmpty()) {
			loadRecordings();
		}

		return v;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class EndlessScrollListener extends RecyclerView.OnScrollListener {
		private int visibleThreshold = 50;

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

			int totalItemCount = ((GridLayoutManager) recyclerView
					.getLayoutManager()).getItemCount();
			int firstVisibleItem = ((GridLayoutManager) recyclerView
					.getLayoutManager()).findFirstVisibleItemPosition();
			int visibleItemCount = ((GridLayoutManager) recyclerView
					.getLayoutManager()).findLastVisibleItemPosition();

			// visibleItemCount holds the last visible position. With 100 items, last visible 40
			// and first visible 30, 60 <= 30 + 50, so another page loads. A lastPageSize of 0
			// means the previous page was empty, which ends paging.
			if (!isLoading
					&& totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)) {
				if (lastPageSize != 0) {
					loadRecordings();
				}

			}

		}
	}

	public final void refreshList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public final void scrollToTop() {
		((GridLayoutManager) recyclerView.getLayoutManager())
				.scrollToPositionWithOffset(0, 0);
	}

	public class VerticalSpaceItemDecoration extends
			RecyclerView.ItemDecoration {

		private final int spacing;

		public VerticalSpaceItemDecoration() {
			this.spacing = 20;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view,
				RecyclerView parent, RecyclerView.State state) {
			outRect.bottom = spacing;
		}
	}

	/**
	 * The first call (pageCount 0) sends no cursor; later calls send the cursor the previous
	 * response stored in Server.trendRecordingsPage. Only the signature of the request JSON is
	 * passed to the API.
	 */
	protected final void loadRecordings() {
		isLoading = true;

		TrendRecordingsRequest req = new TrendRecordingsRequest();
		req.userId = Utils.getCachedDeviceId(context);
		req.language = AppConstants.language;
		req.type = 0;
		req.platform = "ANDROID";
		req.version = String.valueOf(Utils.getVersionCode(context));

		if (pageCount != 0) {
			req.cursor = Server.trendRecordingsPage.cursor;
		}

		String sigature = DigitalSignature2.sign(Utils.toJson(req));

		Call<TrendRecordingsResponse> call = Server.apiService
				.getTrendRecordings(sigature);
		call.enqueue(new Callback<TrendRecordingsResponse>() {
			@Override
			public final void onResponse(Response<TrendRecordingsResponse> response) {
				// A response without a body leaves the list, cursor and page count unchanged.
				if (response.body() == null) {
					isLoading = false;
					return;
				}
				Server.trendRecordingsPage.cursor = response.body().cursor;

				if (response.body().recordings != null) {
					lastPageSize = response.body().recordings.size();

					for (Recording s : response.body().recordings) {

						// An empty list first gets a null at index 0, so the first recording lands
						// at index 1.
						if (recordings.size() == 0) {
							recordings.add(null);
							if (!recordings.contains(s)) {
								recordings.add(s);
							}
							continue;
						}

						// A null goes in first when the next index is a multiple of 20 or one of
						// 11, 31, 51 and so on; with size 20 the null takes index 20 and the
						// recording 21. contains skips recordings already listed.
						int index = recordings.size();
						if (index % 20 == 0) {
							recordings.add(null);
							if (!recordings.contains(s)) {
								recordings.add(s);
							}
							continue;
						} else if ((index % 10 == 1) && ((index - 11) % 20 == 0)
								&& ((index - 11) % 2 == 0)) {
							recordings.add(null);
							if (!recordings.contains(s)) {
								recordings.add(s);
							}
							continue;
						}

						if (!recordings.contains(s)) {
							recordings.add(s);
						}
					}

					// An empty page tells the adapter no more rows are coming.
					if (lastPageSize == 0) {
						adapter.setLoadComplete();
					}

					// The whole list, nulls included, is written under trendRecording with a
					// synchronous commit after every page.
					String json = Server.gson.toJson(recordings);
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putString("trendRecording", json);
					prefsEditor.commit();

					adapter.notifyDataSetChanged();
					pageCount++;
				}

				isLoading = false;
			}

			// lastPageSize is kept here, so later scrolling can still request the page again.
			@Override
			public final void onFailure(Throwable t) {
				adapter.setLoadComplete();
				adapter.notifyDataSetChanged();
				isLoading = false;

				TrendRecordingsFragment.showNetworkErrorIfTimeout(t, context);

			}
		});
	}
}
