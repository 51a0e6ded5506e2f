/*
 * Loads one page of songs in the background and merges it into the static SearchFragment.songs
 * list behind the results adapter. onPreExecute raises the shared firstLoad flag and shows the
 * progress bar in place of the search button. onPostExecute undoes both, adds songs not yet
 * listed, stores the page size in resultCount and increments page. SearchFragmentScrollListener
 * reads these values to request the next page.
 */
package zalroria.ikara.ui;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import zalroria.ikara.IkaraApi;
import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Song;

/**
 * The Class SearchSongsTask.
 * 
 */
final class SearchSongsTask extends AsyncTask<Integer, Object, Object> {

	/** The error code. */
	private String errorCode = "";

	/**
	 * Instance of {@link SearchFragment}.
	 */
	private final WeakReference<SearchFragment> fragmentRef;

	private Context context;
	
	/**
	 * Instantiates a new search songs task.
	 *
	 * @param searchFragment
	 *            the search fragment
	 */
	public SearchSongsTask(SearchFragment searchFragment, Context context) {
		fragmentRef = new WeakReference<SearchFragment>(searchFragment);
		this.context = context;
	}

	/**
	 * Fetch songs.
	 *
	 * @param params
	 *            the page to fetch
	 * @return the list
	 */
	private List<Song> fetchSongs(Integer... params) {
		// Left null when an IOException or NetworkErrorException is caught; errorCode records
		// which one, for the toast.
		List<Song> result = null;
		try {
			// With an empty query, the top songs list is paged by params[0], unlike the recordings
			// task. A non-empty query is searched at the same page.
			if (SearchFragment.query.equals("")) {
				result = IkaraApi.getTopSongs(context, params[0]).songs;
			}
			else {
				result = IkaraApi.searchSongs(context, SearchFragment.query, params[0]);
			}
		} catch (IOException e) {
			AppUtils.logException(e);
			this.errorCode = "SERVER_BUSY";
		} catch (NetworkErrorException e) {
			AppUtils.logException(e);
			this.errorCode = "NETWORK_ERROR";
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected final void onPostExecute(Object resultObject) {
		List<Song> result = (List<Song>) resultObject;
		super.onPostExecute(result);
		SearchFragment searchFragment = this.fragmentRef.get();
		if (searchFragment == null)
			return;
		if (result != null) {
			// Stored before the duplicate filter, so a full page of 20 keeps further loading
			// enabled even if some of its songs were already listed.
			SearchFragment.resultCount = result.size();

			for (Song song : result) {
				if (!SearchFragment.songs.contains(song))
					SearchFragment.songs.add(song);
			}
			searchFragment.adapter.notifyDataSetChanged();
			// page moves on only after a successful fetch, so a failed page is requested again on
			// the next scroll.
			++SearchFragment.page;
		} else if (this.errorCode.equals("SERVER_BUSY"))
			AppUtils.showToastRes(context, R.string.busyServerMessage);
		else
			AppUtils.showToastRes(context, R.string.networkErrorMessage);

		SearchFragment.firstLoad = false;
		searchFragment.progressBar.setVisibility(View.INVISIBLE);
		searchFragment.searchButton.setVisibility(View.VISIBLE);
	}

	/** {@inheritDoc} */
	@Override
	protected final void onProgressUpdate(Object... values) {
		super.onProgressUpdate((Integer[]) values);
	}

	/** {@inheritDoc} */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		SearchFragment.firstLoad = true;
		SearchFragment searchFragment = fragmentRef.get();
		if (searchFragment != null) {
			searchFragment.progressBar.setVisibility(View.VISIBLE);
			searchFragment.searchButton.setVisibility(View.INVISIBLE);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected final void onCancelled() {
		super.onCancelled();
	}

	/** {@inheritDoc} */
	@Override
	protected final Object doInBackground(Integer... params) {
		return fetchSongs(params);
	}
}
