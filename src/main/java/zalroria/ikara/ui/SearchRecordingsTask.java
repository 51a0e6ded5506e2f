/*
 * Fetches one page of recordings off the main thread and merges it into the static list held by
 * SearchRecordingsFragment. onPreExecute sets the shared firstLoad flag and swaps the search
 * button for the progress bar. onPostExecute clears the flag, restores the button, appends
 * recordings not yet listed, stores the page size in resultCount and advances page. The scroll
 * listener reads firstLoad, resultCount and page to decide whether to request another page and
 * which one, so these statics tie the task, the listener and the fragment together.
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
import zalroria.ikara.serializable.Recording;

/**
 * The Class SearchRecordingsTask.
 * 
 */
final class SearchRecordingsTask extends AsyncTask<Integer, Object, Object> {

	/** The error code. */
	private String errorCode = "";

	/**
	 * Instance of {@link SearchRecordingsFragment}.
	 */
	private final WeakReference<SearchRecordingsFragment> fragmentRef;

	private Context context;
	
	/**
	 * Instantiates a new search recordings task.
	 *
	 * @param searchFragment
	 *            the search fragment
	 */
	public SearchRecordingsTask(SearchRecordingsFragment searchFragment, Context context) {
		fragmentRef = new WeakReference<SearchRecordingsFragment>(searchFragment);
		this.context = context;
	}

	/**
	 * Fetch recordings.
	 *
	 * @param params
	 *            the page to fetch
	 * @return the list
	 */
	private List<Recording> fetchRecordings(Integer... params) {
		// Stays null when either exception is caught. onPostExecute takes null as the signal to
		// show an error toast chosen by errorCode.
		List<Recording> result = null;
		try {
			// An empty query asks for top recordings with a fixed argument of 3 instead of the
			// page number in params[0]. Otherwise the query is searched at that page.
			if (SearchRecordingsFragment.query.equals("")) {
				result = IkaraApi.getTopRecordings(context, 3);
			}
			else {
				result = IkaraApi.searchRecordings(context, SearchRecordingsFragment.query, params[0]);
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
		List<Recording> result = (List<Recording>) resultObject;
		super.onPostExecute(result);
		SearchRecordingsFragment searchFragment = this.fragmentRef.get();
		if (searchFragment == null)
			return;
		if (result != null) {
			// resultCount keeps the size of the raw page, counted before duplicates are dropped.
			// The scroll listener asks for more only while it equals 20.
			SearchRecordingsFragment.resultCount = result.size();

			for (Recording recording : result) {
				// contains relies on Recording's equals, so recordings already listed from an
				// earlier page are not added twice.
				if (!SearchRecordingsFragment.recordings.contains(recording))
					SearchRecordingsFragment.recordings.add(recording);
			}
			searchFragment.adapter.notifyDataSetChanged();
			++SearchRecordingsFragment.page;
		} else if (this.errorCode.equals("SERVER_BUSY"))
			AppUtils.showToastRes(context, R.string.busyServerMessage);
		else
			AppUtils.showToastRes(context, R.string.networkErrorMessage);

		// Reset on success and on failure alike, so a failed fetch does not leave the scroll
		// listener blocked.
		SearchRecordingsFragment.firstLoad = false;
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
		SearchRecordingsFragment.firstLoad = true;
		SearchRecordingsFragment searchFragment = fragmentRef.get();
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
		return fetchRecordings(params);
	}
}
