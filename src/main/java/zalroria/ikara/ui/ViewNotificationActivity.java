/*
 * Lists the current user's notifications, read from Firebase under "ikara/userViews" and the
 * user's facebookId, newest first and ten per page. loadNotifications runs a page query ordered by
 * dateTime and ending just before the oldest item already loaded. GetAllViewNotiListener merges
 * that page into the list, updates the paging fields, and then swaps the query for one that
 * watches only the newest child. GetOneViewNotiNotiListener prepends entries arriving through that
 * newer query. The scroll listener asks for another page only when no load is running and the last
 * page was full. MainActivity.isViewingNotifications stays true from onCreate until onDestroy.
 */
package zalroria.ikara.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.adapter.ViewNotificationAdapter;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.NotificationView;

public class ViewNotificationActivity extends AppCompatActivity {
	ListView listView;
	public ArrayList<NotificationView> notifications;
	TextView emptyText;
	View footerView;
	GetAllViewNotiListener valueListener;
	GetOneViewNotiNotiListener childListener;
	/**
	 * Set by loadNotifications and cleared when a page arrives; while true, the scroll listener
	 * requests nothing.
	 */
	public boolean loading;
	/**
	 * The number of children in the last page; only a value equal to pageSize lets another page
	 * load.
	 */
	public long totalCount = 0;
	/**
	 * The oldest notification loaded so far, whose dateTime bounds the next page; null means the
	 * next load starts from the newest.
	 */
	NotificationView lastItem;
	int pageSize = 10;
	ViewNotificationAdapter adapter;
	/**
	 * The list size after the last page; the next page's items all go in at this one index.
	 */
	int insertPosition;
	/**
	 * Set after a non-empty page so that the first onChildAdded from the new limitToLast(1)
	 * listener, which reports the newest child already shown, is ignored.
	 */
	boolean skipChildAdded;
	Query query;
	DatabaseReference userViewsRef;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_notification_activity);
        TextView title = (TextView) findViewById(R.id.common_business_name);
		title.setText(getResources().getString(R.string.txt_noti_title));
		RelativeLayout backBtn = (RelativeLayout)findViewById(R.id.common_btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button btnBack = (Button)findViewById(R.id.alert_dialog_ok_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        listView = (ListView)findViewById(R.id.notifications);
		emptyText = (TextView) findViewById(R.id.empty_text);
        notifications = new ArrayList<>();
		adapter = new ViewNotificationAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new EndlessScrollListener());
		valueListener = new GetAllViewNotiListener();
		childListener = new GetOneViewNotiNotiListener();
		
		footerView = getLayoutInflater().inflate(R.layout.end_list_item, null);
		listView.addFooterView(footerView);
        // Must come after footerView is set, because loadNotifications shows and hides it.
        loadNotifications();
        MainActivity.isViewingNotifications = true;
    }
	
	private class EndlessScrollListener implements AbsListView.OnScrollListener {
		private int visibleThreshold = 5;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The item counts include the footer. For example, 11 items with 6 visible and the
			// first one at 0 gives 11 - 6 = 5, and 5 <= 0 + 5, so a load is requested.
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				if (totalCount == pageSize) {
					loadNotifications();
				}
			}
		}
	}
	
    public final void loadNotifications() 
    {
		loading = true;
		footerView.setVisibility(View.VISIBLE);
		// With no facebookId no query is made, and the empty text is shown at once.
		if (MainActivity.currentUser.facebookId != null) {
			userViewsRef = FirebaseDatabase.getInstance().getReference("ikara/userViews").child(MainActivity.currentUser.facebookId);
			if (query != null) {
				// The live child query is detached before the page query replaces it.
				query.removeEventListener(childListener);
			}
			if (lastItem == null) {
				// The first page takes the last pageSize entries by dateTime, which are the newest
				// ones.
				query = userViewsRef.orderByChild("dateTime").limitToLast(pageSize).endAt("999999999999999");
				query.addValueEventListener(valueListener);
			} else {
				// Subtracting 1 excludes the oldest loaded item; for an oldest dateTime of 1000,
				// the page ends at 999.
				query = userViewsRef.orderByChild("dateTime").limitToLast(pageSize).endAt(lastItem.dateTime - 1L);
				query.addValueEventListener(valueListener);
			}
		} else {
			footerView.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
		}
	}

	private class GetAllViewNotiListener implements ValueEventListener {

		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			for (DataSnapshot noteSnapshot : dataSnapshot.getChildren()) {
				NotificationView nView = noteSnapshot.getValue(NotificationView.class);
				// Profile image URLs are rewritten from http to https.
				nView.userProfile = nView.userProfile.replace("http://", "https://");
				// Children arrive in ascending dateTime order. On the first page, adding each one
				// at index 0 yields a list from newest to oldest. Later pages all insert at the
				// same insertPosition, so each newer item pushes the older ones after it and the
				// page also ends up newest first.
				if (lastItem != null)
					notifications.add(insertPosition, nView);
				else
					notifications.add(0, nView);
			}
			totalCount = dataSnapshot.getChildrenCount();


			if (notifications.size() != 0) {
				// In the newest-first list, the last element is the oldest, and it bounds the next
				// page.
				lastItem = notifications.get(notifications.size() - 1);
				insertPosition = notifications.size();
				skipChildAdded = true;
				emptyText.setVisibility(View.GONE);
			} else {
				emptyText.setVisibility(View.VISIBLE);
				skipChildAdded = false;
			}
			// A short page means there are no older items. totalCount also stops the scroll
			// listener, so clearing lastItem here does not trigger a reload from the top.
			if(totalCount < pageSize)
				lastItem = null;
			loading = false;
			
			adapter.setNotifications(notifications);
			footerView.setVisibility(View.GONE);
			// Removing the value listener after its first delivery makes the page a one-time read.
			query.removeEventListener(valueListener);
			query.removeEventListener(childListener);

			// From here on, only the newest child is watched, so new notifications can be
			// prepended.
			query = userViewsRef.orderByChild("dateTime").limitToLast(1).endAt("999999999999999");
			query.addChildEventListener(childListener);

		}

		@Override
		public void onCancelled(DatabaseError databaseError) {
			Utils.showToast(ViewNotificationActivity.this, databaseError.getMessage());
		}

	}
	
	private class GetOneViewNotiNotiListener implements ChildEventListener {

		@Override
		public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
			// The skip flag holds for exactly one callback and is then cleared.
			if (!skipChildAdded) {

				NotificationView nView = dataSnapshot.getValue(NotificationView.class);
				nView.userProfile = nView.userProfile.replace("http://", "https://");
				// New entries are newest, so they go to the front.
				notifications.add(0, nView);
				adapter.setNotifications(notifications);
			}
			skipChildAdded = false;
		}

		@Override
		public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

		}

		@Override
		public void onChildRemoved(DataSnapshot dataSnapshot) {

		}

		@Override
		public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

		}

		@Override
		public void onCancelled(DatabaseError databaseError) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivity.isViewingNotifications = false;
		// Both listeners are removed so that no callback reaches the destroyed activity.
		if (query != null) {
			query.removeEventListener(valueListener);
			query.removeEventListener(childListener);
		}
	}
}
