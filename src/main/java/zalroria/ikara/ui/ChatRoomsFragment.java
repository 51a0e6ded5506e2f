/*
 * Lists chat rooms for a user linked to Facebook and, for anyone else, hides the list behind a
 * connect-button area. The room list and scroll position live in static fields, so they outlive
 * the fragment. A recreated fragment reuses the cached rooms and scrolls back to where the
 * previous instance was destroyed. onResume fetches from the server only when the cache is null or
 * empty, and LoadData replaces the cache with whatever the fetch returns.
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

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.adapter.ChatRoomsAdapter;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.ChatRoom;

public class ChatRoomsFragment extends Fragment {
	/**
	 * Written by onDestroy and read by onCreateView; both stay null until the first destroy, so
	 * the first view starts at the top.
	 */
	private static Integer savedFirstVisiblePosition;
	private static Integer savedTopOffset;
	public static ArrayList<ChatRoom> chatRooms = new ArrayList<ChatRoom>();
	private static boolean initialLoad = true;	

	
	private ChatRoomsAdapter adapter;
	private ProgressBar progressBar;
	private ListView listView;
	private Context context;	
	private Cursor cursor;
	private Button connectFacebookButton;
	private LinearLayout whiteBackgroundLayout;
	private TextView chatRoomTitleText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {			
		// The context comes from the container, so this assumes the fragment is placed in a parent
		// view.
		context = container.getContext();				
		View view = inflater.inflate(R.layout.activity_chatrooms, container, false);
		View uiView = inflater.inflate(R.layout.activity_chatrooms_header, null, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBarLoading);
		listView = (ListView) view.findViewById(R.id.listView1);
		connectFacebookButton = (Button) view.findViewById(R.id.connectFacebookApp);
		whiteBackgroundLayout = (LinearLayout) view.findViewById(R.id.whiteBackground);
		chatRoomTitleText = (TextView) uiView.findViewById(R.id.chatRoomTitle);
		
		adapter = new ChatRoomsAdapter(context);
					
			
		// Added before setAdapter because older ListView versions reject header views added after
		// an adapter is set. The header also counts as position 0 among the list's positions.
		listView.addHeaderView(uiView);
	
		
		listView.setAdapter(adapter);		
		// Shows the cached rooms right away, which may be an empty list on first launch.
		adapter.setChatRooms(chatRooms);
		
		
		connectFacebookButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				new FacebookConnectDialog(context).show();
			}
		});
		
		// Restore the scroll position saved in onDestroy
		if (savedFirstVisiblePosition != null && savedTopOffset != null) {
			// Example: a saved position of 4 with an offset of -30 puts row 4 at the top, scrolled
			// up by 30 pixels.
			listView.setSelectionFromTop(savedFirstVisiblePosition, savedTopOffset);		    
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Requires MainActivity.currentUser to be non-null.
		if (MainActivity.currentUser.facebookId != null) {			
			// A fetch that returned null leaves chatRooms null, so the next resume tries again.
			if (chatRooms == null || chatRooms.size() == 0) {
				LoadData myTask = new LoadData();
				myTask.execute("");
			}
			// Collapsing the white area to zero height reveals the list; without a facebookId it
			// is 56 dp tall and the list is hidden.
			whiteBackgroundLayout.getLayoutParams().height = 0;
			whiteBackgroundLayout.requestLayout();
			
			listView.setVisibility(View.VISIBLE);
		} else {
			
			chatRoomTitleText.setText("");	
			whiteBackgroundLayout.getLayoutParams().height = Utils.dpToPx(context, 56.0F);
			whiteBackgroundLayout.requestLayout();
			
			listView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onDestroy() {	
		savedFirstVisiblePosition = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		// The first visible child's getTop is its pixel offset from the list's top, negative when
		// it is partly scrolled off; an empty list gives 0.
		savedTopOffset = (v == null) ? 0 : v.getTop();
		
		if (cursor != null) {
			cursor.close();
		}	
		
		super.onDestroy();
	}
	
	private class LoadData extends AsyncTask<String, Void, ArrayList<ChatRoom>> {
		private String message = "";

		@Override
		protected ArrayList<ChatRoom> doInBackground(String... params) {
			ArrayList<ChatRoom> result = loadChatRooms();

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<ChatRoom> result) {
			super.onPostExecute(result);				

			// Assigned even when result is null, which empties the static cache and forces a
			// reload on the next resume. In that case the adapter keeps its previous rooms.
			chatRooms = result;
			
			if (result != null) {				
				adapter.setChatRooms(result);	
			}
			
			progressBar.setVisibility(View.INVISIBLE);		
		}

		private ArrayList<ChatRoom> loadChatRooms() {
			ArrayList<ChatRoom> result = null;
			try {				
				// Exceptions are logged and turned into null.
				result = Server.getChatRooms(context);
			} catch (Exception ex) {
				Utils.logException(ex);				
			}
			
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBar.setVisibility(View.VISIBLE);		
		}        

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}  
}
