/*
 * Shows contests, which the server groups into future, current and past lists, for users linked to
 * Facebook, with pull-to-refresh. The last successful response is cached in the static contests
 * field. That field outlives the fragment and ContestDetailsView also edits it after a join.
 * onResume fetches only when nothing is cached and otherwise hands the cache to the adapter. A
 * pull always fetches again, and a failed fetch keeps the previous cache.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import zalroria.ikara.R;
import zalroria.ikara.adapter.ContestsAdapter;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetContestsResponse;

public class ContestFragment extends Fragment {
	private static Integer savedTopOffset;
	/**
	 * Null until the first successful fetch and never reset to null here, so later resumes reuse
	 * it instead of reloading.
	 */
	public static GetContestsResponse contests = null;
	private static boolean initialLoad = true;	

	
	private ContestsAdapter adapter;
	private ProgressBar progressBar;
	private ListView listView;
	private Context context;	
	private Cursor cursor;
	private Button connectFacebookButton;
	private LinearLayout whiteBackgroundLayout;
	private TextView chatRoomTitleText;
	private PtrClassicFrameLayout refreshLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {			
		context = container.getContext();				
		View view = inflater.inflate(R.layout.activity_contests, container, false);
		View uiView = inflater.inflate(R.layout.activity_chatrooms_header, container, false);
		
		refreshLayout = (PtrClassicFrameLayout) view.findViewById(R.id.rotate_header_list_view_frame);
		
		
		refreshLayout.setLastUpdateTimeRelateObject(this);
		
		
		refreshLayout.setPtrHandler(new PtrHandler() {
			
			@Override
			public final void onRefreshBegin(PtrFrameLayout frame) {
				// A new task is created for each pull because an AsyncTask can run only once.
				LoadData myTask = new LoadData();
				myTask.execute("");
			}
			
			@Override
			public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
			
		});
		
		
		refreshLayout.setResistance(1.7f);		
		refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
		refreshLayout.setDurationToClose(200);
		refreshLayout.setDurationToCloseHeader(1000);
		refreshLayout.setPullToRefresh(false);
		// Same pull settings as the account screen: damping of 1.7, a refresh past 1.2 header
		// heights, triggered on release, and the header kept while loading.
		refreshLayout.setKeepHeaderWhenRefresh(true);		
		
		
		progressBar = (ProgressBar) view.findViewById(R.id.progressBarLoading);		
		listView = (ListView) view.findViewById(R.id.listView1);
		connectFacebookButton = (Button) view.findViewById(R.id.connectFacebookApp);
		whiteBackgroundLayout = (LinearLayout) view.findViewById(R.id.whiteBackground);
		chatRoomTitleText = (TextView) uiView.findViewById(R.id.chatRoomTitle);

		adapter = new ContestsAdapter(context);	
		listView.setAdapter(adapter);			
		
		
		
		connectFacebookButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				new FacebookConnectDialog(context).show();
			}
		});		
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Assumes MainActivity.currentUser is non-null.
		if (MainActivity.currentUser.facebookId != null) {			
			if (contests == null) {
				LoadData myTask = new LoadData();
				myTask.execute("");
			} else {
				// Reuses the cached response, including any status changes ContestDetailsView has
				// made since it was fetched.
				adapter.setContests(contests);	
			}			
			whiteBackgroundLayout.getLayoutParams().height = 0;
			whiteBackgroundLayout.requestLayout();
			
			listView.setVisibility(View.VISIBLE);
		} else {
			
			chatRoomTitleText.setText("");	
			// Without a facebookId the white area grows to 56 dp to show the connect button, and
			// the list is hidden.
			whiteBackgroundLayout.getLayoutParams().height = Utils.dpToPx(context, 56.0F);
			whiteBackgroundLayout.requestLayout();
			
			listView.setVisibility(View.INVISIBLE);
		}		
	}
	
	@Override
	public void onDestroy() {		
		View v = listView.getChildAt(0);
		savedTopOffset = (v == null) ? 0 : v.getTop();
		
		if (cursor != null) {
			cursor.close();
		}	
		
		super.onDestroy();
	}
	
	private class LoadData extends AsyncTask<String, Void, GetContestsResponse> {
		private String message = "";

		@Override
		protected GetContestsResponse doInBackground(String... params) {
			GetContestsResponse result = loadContests();

			return result;
		}

		@Override
		protected void onPostExecute(GetContestsResponse result) {
			super.onPostExecute(result);				

			// Called on every completion, including loads started from onResume rather than from a
			// pull.
			refreshLayout.refreshComplete();
			
			// A null result keeps the old cache and adapter contents, and only the progress bar is
			// hidden.
			if (result != null) {												
				contests = result;
				adapter.setContests(result);				
			}
			
			progressBar.setVisibility(View.INVISIBLE);		
		}

		private GetContestsResponse loadContests() {
			GetContestsResponse result = null;
			try {				
				// Exceptions are logged and turned into null.
				result = Server.getContests(context);
			} catch (Exception ex) {
				Utils.logException(ex);				
			}
			
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown for every load, including pulls where the refresh header already shows
			// progress.
			progressBar.setVisibility(View.VISIBLE);		
		}        

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}  
}
