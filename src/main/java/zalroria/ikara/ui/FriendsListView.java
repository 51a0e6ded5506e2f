/*
 * Shows a searchable, paged list of users with pull-to-refresh. Each LoadData task fetches one
 * page off the UI thread: the friend list when the static searchQuery is empty, or search results
 * otherwise. Back on the UI thread it appends users not already listed, hands the list to the
 * adapter and advances page. The scroll listener starts the next page when the list nears its end
 * and the previous page held 20 users. Refresh and both search triggers reset page and the list
 * before starting a task, and currentTask lets only the most recently started task apply its
 * result.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import zalroria.ikara.R;
import zalroria.ikara.adapter.FriendsAdapter;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.User;

public class FriendsListView extends RelativeLayout {
	private Context context;
	private ProgressBar progressBar;
	/**
	 * Users from every loaded page, in display order; refresh swaps in a new list, while the
	 * search listeners clear this one in place.
	 */
	public ArrayList<User> friends = new ArrayList<User>();
	private ListView listView;
	private PtrClassicFrameLayout refreshFrame;
	private FriendsAdapter adapter;
	/**
	 * True while a task is in flight, so the scroll listener starts no second one; only the
	 * current task's onPostExecute sets it back to false.
	 */
	private boolean loading = true;
	private boolean firstLoad = true;
	/**
	 * Zero-based number of the next page to request; it grows only after a non-null result, so a
	 * failed fetch requests the same page again.
	 */
	private int page = 0;
	/**
	 * Size of the last result; 20 counts as a full page, so anything smaller means there are no
	 * more pages, and only refresh sets it back to 20.
	 */
	private int lastCount = 20;
	private EditText searchEditText;
	private ImageButton searchButton;
	/**
	 * Static, so the query is shared by every instance and kept when a new view is built; an empty
	 * string selects the friend list.
	 */
	private static String searchQuery = "";

	private Integer savedFirstVisible;
	private Integer savedTop;
	/**
	 * Most recently started task; results of older tasks are dropped, for example a page load
	 * overtaken by a search.
	 */
	private LoadData currentTask;
	private class LoadData extends AsyncTask<Integer, Integer, List<User>> {
		private String pendingQuery = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread as execute is called, so the task started last always wins the
			// check in onPostExecute.
			currentTask = this;
			loading = true;
			progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected List<User> doInBackground(Integer... params) {
			return fetchFriends(params);
		}
		@Override
		protected void onPostExecute(List<User> result) {
			super.onPostExecute(result);
			// A superseded task leaves the list, page, progress bar and refresh header untouched.
			if (this != currentTask) {
				return;
			}
			// Closes the pull-to-refresh header even when the fetch failed.
			refreshFrame.refreshComplete();
			if (result != null) {
				lastCount = result.size();
				for (User user : result) {
					// indexOf relies on User.equals, so a user repeated across overlapping pages
					// is listed once.
					if (friends.indexOf(user) < 0) {
						friends.add(user);
					}
				}
				adapter.setUsers(friends);
				page++;
			}
			loading = false;
			progressBar.setVisibility(View.INVISIBLE);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			 // do nothing
		}
		/**
		 * params[0] is the page number; any exception is logged and becomes null, which
		 * onPostExecute treats as no data.
		 */
		private List<User> fetchFriends(Integer... params) {
			try {
				if (searchQuery.equals("")) {
					Utils.prepareSession(context);
					return Server.getFriends(context, params[0]).friends;
				} else {
					return Server.searchUsers(context, searchQuery, params[0]).users;
				}
			} catch (Exception e) {
				 Utils.logException(e);
				 return null;
			}
		}
	}
	private class EndlessScrollListener implements AbsListView.OnScrollListener {
		private int threshold = 10;
		 @Override
		 public void onScroll(AbsListView view, int firstVisibleItem,
		   int visibleItemCount, int totalItemCount) {
		  // Fires when at most threshold rows lie below the visible ones: with 50 items, 10
		  // visible and the first at 30, 50 - 10 = 40 <= 30 + 10, so the next page loads.
		  if (!loading
		    && (totalItemCount - visibleItemCount) <= (firstVisibleItem + threshold)
		    ) {
			  // A page shorter than 20 means the end was reached, so further scrolling loads
			  // nothing.
			  if (lastCount == 20) {
				  new LoadData().execute(page);
			  }
		  }
		 }
		 @Override
		 public void onScrollStateChanged(AbsListView view, int scrollState) {
		 }
	}
	public FriendsListView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.activity_friends_list, null);
		this.progressBar = (ProgressBar) view.findViewById(R.id.progressBarLoading);
		this.listView = (ListView) view.findViewById(R.id.listView1);
		this.refreshFrame = (PtrClassicFrameLayout) view.findViewById(R.id.rotate_header_list_view_frame);
		refreshFrame.setLastUpdateTimeRelateObject(this);
		refreshFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				FriendsListView.this.refresh();
			}
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		refreshFrame.setResistance(1.7f);
		refreshFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		refreshFrame.setDurationToClose(200);
		refreshFrame.setDurationToCloseHeader(1000);
		refreshFrame.setPullToRefresh(false);
		refreshFrame.setKeepHeaderWhenRefresh(true);
		this.adapter = new FriendsAdapter(this.context);
		this.listView.setAdapter(adapter);
		this.listView.setOnScrollListener(new EndlessScrollListener());
		// The first page loads only when the current user has a facebookId; otherwise the list
		// stays empty until a refresh or search.
		if (MainActivity.currentUser.facebookId != null) {
			if (firstLoad) {
				firstLoad = false;
				new LoadData().execute(this.page);
			} 
			this.adapter.setUsers(this.friends);
		}
		if (this.savedFirstVisible != null && this.savedTop != null) {
			this.listView.setSelectionFromTop(this.savedFirstVisible, this.savedTop);
		}
		searchButton = (ImageButton) view.findViewById(R.id.imageButton1);
		searchEditText = (EditText) view.findViewById(R.id.editText1);
		searchEditText.setOnKeyListener(new ExtendedOnKeyListener(context));
		searchButton.setOnClickListener(new ImageOnClickListener(context));
		// The layout was inflated without a parent, so it is added with explicit full-size
		// parameters.
		this.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	/**
	 * Called by the pull-to-refresh handler. A new list replaces friends, so the adapter keeps
	 * showing the old rows until the task's onPostExecute passes it the new one.
	 */
	public final void refresh() {
		this.friends = new ArrayList<User>();
		this.page = 0;
		this.lastCount = 20;
		new LoadData().execute(this.page);
	}
	private class ExtendedOnKeyListener implements OnKeyListener {
		private Context context;
		public ExtendedOnKeyListener(Context context) {
			 this.context = context;
		}
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the key-down of Enter runs a search and is consumed; other keys return false so
			// the EditText handles them.
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				// The trimmed text becomes the shared query; an empty field switches back to the
				// friend list.
				searchQuery = searchEditText.getText().toString().trim();
				MainActivity.onSearch();
				page = 0;
				// The list is cleared in place, so notifying the adapter, which holds this same
				// list, empties the view at once.
				friends.clear();
		        adapter.notifyDataSetChanged();
		        new LoadData().execute(page);
		        return true;
			}
			return false;
		}
	}
	private class ImageOnClickListener implements OnClickListener {
		private Context context;
		public ImageOnClickListener(Context context) {
			this.context = context;
		}
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			searchQuery = searchEditText.getText().toString().trim();
			MainActivity.onSearch();
			FriendsListView.this.page = 0;
			FriendsListView.this.friends.clear();
	        FriendsListView.this.adapter.notifyDataSetChanged();
	        new LoadData().execute(FriendsListView.this.page);
		}
	}
}
