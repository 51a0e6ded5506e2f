/*
 * Song search screen with a search box, a button and a result list. The results, query, page and
 * scroll position are static. A recreated fragment therefore shows the previous results and query
 * without searching again. Only when songs is still null does it create the list and start
 * SearchSongsTask for the current page. The static performSearch takes the fragment explicitly. It
 * hides the keyboard, stores the trimmed query, resets to page 0, empties the list and starts a
 * new task.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.adapter.SongListAdapter;
import zalroria.ikara.serializable.Song;

public class SearchFragment extends Fragment {

	/**
	 * Null means no search has run yet; onCreateView uses that to decide whether to create the
	 * list and start the first search.
	 */
	public static ArrayList<Song> songs = null;
	private ListView listView;
	ProgressBar progressBar;
	SongListAdapter adapter = null;
	ImageButton searchButton;
	private EditText searchBox;
	static boolean firstLoad = true;
	private Context context = null;
	static int page = 0;
	static String query = "";
	static int resultCount = 0;
	private StartAppAd startAppAd = null;
	private static Integer savedPosition = null;
	private static Integer savedOffset = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.searchview, null);
		context = container.getContext();
		startAppAd = new StartAppAd(context);
		listView = (ListView)v.findViewById(R.id.listView1);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		searchButton = (ImageButton) v.findViewById(R.id.imageButton1);
		searchBox = (EditText) v.findViewById(R.id.editText1);
		
		LinearLayout adviewLayout = (LinearLayout)v.findViewById(R.id.adviewLayout);
		RelativeLayout rootLayout = (RelativeLayout)v;
		// context is cast to MainActivity here and in performSearch, so the host must be that
		// activity.
		AdMobActivity.setupAdView((MainActivity)context, adviewLayout, rootLayout);

		searchBox.setOnKeyListener(new SearchFragmentKeyListener(this, context));

		searchButton.setOnClickListener(new SearchFragmentClickListener(this, context));
		if (songs == null) {
			songs = new ArrayList<Song>();
			new SearchSongsTask(this, context).execute(page);
		} else {
			// Only the query text needs restoring; the results from last time are still in songs.
			searchBox.setText(query);
		}

		// The adapter wraps the static list itself, so clearing or filling songs elsewhere shows
		// up after a notify.
		adapter = new SongListAdapter(context, songs);
		listView.setAdapter(adapter);
		
		listView.setOnScrollListener(new SearchFragmentScrollListener(this, context));

		listView.setOnItemClickListener(new SearchFragmentItemClickListener(context));
		
		if(savedPosition != null && savedOffset != null)
			listView.setSelectionFromTop(savedPosition, savedOffset);
		
		return v;
	}

	static boolean performSearch(SearchFragment fragment, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fragment.searchBox.getWindowToken(), 0);

		// Stored in the static field so a recreated fragment can put it back into the search box.
		query = fragment.searchBox.getText().toString().trim();
        ((MainActivity)context).maybeShowAd();
		// Each new search starts over; for example, being on page 3 of the old query drops back to
		// 0.
		page = 0;
		songs.clear();
		// Notified right after clearing, so the old results disappear before the task fills the
		// list again.
		fragment.adapter.notifyDataSetChanged();
		new SearchSongsTask(fragment, context).execute(page);
		// Always returns true.
		return true;
	}
	
	public final void refresh() {
		// Needs onCreateView to have run, since adapter is only set there.
		adapter.notifyDataSetChanged();
	}

	public final void refreshList() {
		refresh();
	}

	public final void scrollToTop() {
		// Jumps to the first row without keeping any pixel offset.
		listView.setSelection(0);
	}
	
	@Override
	public void onDestroy() {
		// Saves the first visible row and its pixel top for the next instance; with no child view
		// the offset is 0.
		savedPosition = listView.getFirstVisiblePosition(); 
		View v = listView.getChildAt(0);
		savedOffset = (v == null) ? 0 : v.getTop();
		super.onDestroy();
	}
}
