/*
 * Fetches one page of recordings in the background and merges it into the fragment's shared list.
 * New recordings are added with their vocal URL moved to the online MP3 field; ones already
 * present get that URL, comment and like counts and processing status refreshed. hasMore is true
 * while a load runs and false after, which keeps the scroll listener from starting a second load.
 */
package zalroria.ikara.ui;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.util.List;

import zalroria.ikara.IkaraApi;
import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Recording;

final class RecordingPageLoader extends AsyncTask {

	final RecordingFragment fragment;
	/**
	 * Set in the background step and read on the UI thread to pick the error message.
	 */
	private String errorCode = "";

	protected final Object doInBackground(Object[] input) {
		return fetchRecordings((Integer) input[0]);
	}

	protected final void onPostExecute(Object resultObject) {
		List<Recording> result = (List<Recording>) resultObject;
		super.onPostExecute(result);
		if (result != null) {
			// Size of the last page; the scroll listener requests more only while it is 20.
			RecordingFragment.pageSize = result.size();
			for (Recording r : result) {
				// Matching uses Recording's equals.
				int idx = RecordingFragment.recordings.indexOf(r);
				if (idx < 0) {
					r.onlineMp3Recording = r.vocalUrl;
					r.vocalUrl = null;
					RecordingFragment.recordings.add(r);
				} else {
					Recording rc = RecordingFragment.recordings.get(idx);
					rc.onlineMp3Recording = r.vocalUrl;
					rc.noComment = r.noComment;
					rc.noLike = r.noLike;
					rc.statusOfProcessing = r.statusOfProcessing;
				}
			}
			fragment.adapter.setRecordings(RecordingFragment.recordings);
			// pageOffset advances only on success, so a failed page is requested again on the next
			// scroll.
			RecordingFragment.pageOffset++;
		} else {
			// IOException shows the busy-server message, NetworkErrorException the network-error
			// one.
			if (errorCode.equals("SERVER_BUSY")) {
				AppUtils.showToastRes(fragment.context, R.string.busyServerMessage);
			} else {
				AppUtils.showToastRes(fragment.context, R.string.networkErrorMessage);
			}
		}
		RecordingFragment.hasMore = false;
		fragment.progressBar.setVisibility(View.INVISIBLE);
	}

	protected void onProgressUpdate(Object[] values) {
		Integer[] msg = (Integer[]) values;
		super.onProgressUpdate(msg);
	}

	RecordingPageLoader(RecordingFragment f) {
		fragment = f;
	}

	private List<Recording> fetchRecordings(Integer... msg) {
		List<Recording> result = null;
		try {
			result = IkaraApi.getRecordings(fragment.context, AppUtils.getDeviceUuid(fragment.context), msg[0]);
		} catch (IOException e) {
			AppUtils.logException(e);
			errorCode = "SERVER_BUSY";
		} catch (NetworkErrorException e) {
			AppUtils.logException(e);
			errorCode = "NETWORK_ERROR";
		}
		return result;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		RecordingFragment.hasMore = true;
		fragment.progressBar.setVisibility(View.VISIBLE);
	}

	protected final void onCancelled() {
		super.onCancelled();
	}
}
