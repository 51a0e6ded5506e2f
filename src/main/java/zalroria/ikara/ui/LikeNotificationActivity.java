/*
 * Shows the current user's like notifications from ikara/userLikes/<facebookId>, newest first,
 * with a loading footer and an empty-state label. loadLikes queries a page of up to ten entries
 * ordered by dateTime. After the page arrives, GetAllCommentListener detaches itself and watches
 * only the newest entry, so likes added later go to the top. EndlessScrollListener asks for older
 * pages near the bottom, using lastNotification as the cursor. The query, loading, skipNextAdd and
 * totalCount fields are shared by these listeners, and MainActivity.likeNotificationOpen stays
 * true until onDestroy.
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
import zalroria.ikara.adapter.LikeNotificationAdapter;
import zalroria.ikara.serializable.NotificationView;

public class LikeNotificationActivity extends AppCompatActivity {
    /**
     * Kept newest first, so the last element is the oldest loaded entry and serves as the paging
     * cursor.
     */
    public ArrayList<NotificationView> notifications;
    public boolean loading;
    /**
     * Number of entries in the last page fetched. A value of exactly 10 is taken to mean that
     * older entries may exist.
     */
    public long totalCount = 0;
    NotificationView lastNotification;
    int pageSize = 10;
    ListView listView;
    View footerView;
    LikeNotificationAdapter adapter;
    Query query;
    DatabaseReference likesRef;
    TextView emptyView;
    int previousSize;
    /**
     * Tells the child listener to drop its first onChildAdded call, which repeats the newest like
     * already shown by the page load.
     */
    boolean skipNextAdd;
    GetAllCommentListener allCommentListener;
    GetOneCommentNotiListener oneCommentListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_notification);

        TextView lbl = (TextView) findViewById(R.id.title_info);
        lbl.setText(getResources().getString(R.string.like_notification));

        RelativeLayout btn_menu = (RelativeLayout) findViewById(R.id.btn_back);
        btn_menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btn_back = (Button) findViewById(R.id.button_back);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.list_views);
        footerView = getLayoutInflater().inflate(R.layout.adapter_loading_more, null);
        listView.addFooterView(footerView);
        emptyView = (TextView) findViewById(R.id.empty);
        notifications = new ArrayList<>();
        adapter = new LikeNotificationAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new EndlessScrollListener());

        allCommentListener = new GetAllCommentListener();
        oneCommentListener = new GetOneCommentNotiListener();

        loadLikes();

        MainActivity.likeNotificationOpen = true;
    }

    public void loadLikes() {
        loading = true;
        footerView.setVisibility(View.VISIBLE);
        if (MainActivity.currentUser.facebookId != null) {
            likesRef = FirebaseDatabase.getInstance().getReference("ikara/userLikes").child(MainActivity.currentUser.facebookId);
            // The live child listener is removed before the query is replaced, so it stops firing
            // while a page is loading.
            if (query != null)
                query.removeEventListener(oneCommentListener);

            if (lastNotification == null) {
                // First page: the ten entries with the highest dateTime at or below a large end
                // bound, which are the newest ones.
                query = likesRef.orderByChild("dateTime").limitToLast(pageSize).endAt("999999999999999");
                query.addValueEventListener(allCommentListener);
            } else {
                // Later pages end one below the oldest loaded dateTime. For example, if the cursor
                // is 1000, the query ends at 999 and returns up to ten entries at or before 999.
                query = likesRef.orderByChild("dateTime").limitToLast(pageSize).endAt(lastNotification.dateTime - 1);
                query.addValueEventListener(allCommentListener);
            }
        } else {
            footerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.likeNotificationOpen = false;
        if (query != null) {
            query.removeEventListener(allCommentListener);
            query.removeEventListener(oneCommentListener);
        }
    }

    private class GetAllCommentListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot snapshots) {
            previousSize = notifications.size();
            // Children arrive in ascending dateTime, and each one is inserted at a fixed index,
            // which reverses their order. For example, with [5,4] already loaded and a page of
            // [1,2,3] inserted at index 2, the list becomes [5,4,3,2,1]. On the first page the
            // index is 0.
            for (DataSnapshot child : snapshots.getChildren()) {
                NotificationView messageData = child.getValue(NotificationView.class);

                // Profile image links are switched to HTTPS before they are displayed.
                messageData.userProfile = messageData.userProfile.replace("http://", "https://");

                if (lastNotification != null)
                    notifications.add(previousSize, messageData);
                else
                    notifications.add(0, messageData);
            }

            totalCount = snapshots.getChildrenCount();

            if (notifications.size() != 0) {
                // The oldest loaded entry becomes the cursor for the next page.
                lastNotification = notifications.get(notifications.size() - 1);
                previousSize = notifications.size();
                skipNextAdd = true;
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                skipNextAdd = false;
            }

            // A page with fewer than ten entries was the last one, so the cursor is cleared. The
            // scroll listener also stops loading, because it requires totalCount to be exactly 10.
            if (totalCount < 10) {
                lastNotification = null;
            }

            loading = false;
            footerView.setVisibility(View.GONE);

            adapter.setNotifications(notifications);

            // The page query is dropped and replaced by a child listener on the single newest
            // entry. Its first call repeats that entry, and each later call is a newly added like.
            query.removeEventListener(allCommentListener);
            query.removeEventListener(oneCommentListener);

            query = likesRef.orderByChild("dateTime").limitToLast(1).endAt("999999999999999");
            query.addChildEventListener(oneCommentListener);
        }

        @Override
        public void onCancelled(DatabaseError firebaseError) {
            loading = false;
            footerView.setVisibility(View.GONE);
        }
    }

    private class GetOneCommentNotiListener implements ChildEventListener {

        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            // The first call repeats the newest like, which the page load already added
            if (!skipNextAdd) {
                NotificationView messageData = snapshot.getValue(NotificationView.class);

                messageData.userProfile = messageData.userProfile.replace("http://", "https://");

                notifications.add(0, messageData);
                adapter.setNotifications(notifications);
            }
            skipNextAdd = false;
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError firebaseError) {

        }
    }

    private class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int threshold = 5;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the footer. For example, with 11 items, 7 visible and the
            // first visible at 0, 11 - 7 = 4 <= 5, so the next page loads. Nothing loads while a
            // page is in flight.
            if (!loading)
                if (totalItemCount - visibleItemCount <= (threshold + firstVisibleItem))
                    if (totalCount == 10) {
                        loadLikes();
                    }
        }
    }
}
