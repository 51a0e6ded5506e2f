package zalroria.ikara.ui;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import zalroria.ikara.IkaraApi;
import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Recording;

/**
 * Loads the next page of each of the four top-recording tabs into the fragment's cache. The size of
 * the page each tab got is kept in pageSizes, so a tab that got a full page of 20 can load more.
 */
class TopRecordingsTask extends AsyncTask<Integer, Object, Object> {
	private final WeakReference<TopRecordingsFragment> fragmentRef;
	private final Context context;
	private String errorCode = "";

	TopRecordingsTask(TopRecordingsFragment fragment, byte b) {
		fragmentRef = new WeakReference<TopRecordingsFragment>(fragment);
		context = fragment.context;
	}

	/** The tabs this task loads. */
	int[] tabs() {
		return new int[] { 0, 1, 2, 3 };
	}

	@Override
	protected void onPreExecute() {
		TopRecordingsFragment.loading = true;
		TopRecordingsFragment fragment = fragmentRef.get();
		if (fragment != null && fragment.loadingProgress != null)
			fragment.loadingProgress.setVisibility(View.VISIBLE);
	}

	@Override
	protected Object doInBackground(Integer... params) {
		List<List<Recording>> pages = new ArrayList<List<Recording>>();
		try {
			for (int tab : tabs())
				pages.add(IkaraApi.getTopRecordings(context, tab));
		} catch (IOException e) {
			AppUtils.logException(e);
			errorCode = "SERVER_BUSY";
		} catch (NetworkErrorException e) {
			AppUtils.logException(e);
			errorCode = "NETWORK_ERROR";
		}
		return pages;
	}

	@Override
	protected void onPostExecute(Object result) {
		List<List<Recording>> pages = (List<List<Recording>>) result;
		int[] tabs = tabs();
		for (int i = 0; i < pages.size(); i++) {
			TopRecordingsFragment.recordingsCache.get(tabs[i]).addAll(pages.get(i));
			TopRecordingsFragment.pageSizes.set(tabs[i], pages.get(i).size());
		}
		if (errorCode.equals("SERVER_BUSY"))
			AppUtils.showToastRes(context, R.string.busyServerMessage);
		else if (errorCode.equals("NETWORK_ERROR"))
			AppUtils.showToastRes(context, R.string.networkErrorMessage);
		else
			++TopRecordingsFragment.pageIndex;
		TopRecordingsFragment.loading = false;
		TopRecordingsFragment fragment = fragmentRef.get();
		if (fragment != null) {
			fragment.adapter.setRecordings(TopRecordingsFragment.recordingsCache.get(TopRecordingsFragment.selectedTab));
			fragment.loadingProgress.setVisibility(View.GONE);
		}
	}
}
