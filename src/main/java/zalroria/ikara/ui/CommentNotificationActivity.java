package zalroria.ikara.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.adapter.CommentNotificationAdapter;
import zalroria.ikara.serializable.NotificationComment;

/**
 * Shows comments and replies from ikara/userComments/<facebookId> (written by the recording page),
 * newest first, loaded in pages of 10 by dateTime as the list scrolls.
 */
public class CommentNotificationActivity extends AppCompatActivity {
    public ArrayList<NotificationComment> notifications;
    public boolean loading;
    public long totalCount = 0;
    NotificationComment lastNotification;
    int pageSize = 10;
    int previousSize;
    ListView listView;
    View footerView;
    TextView emptyView;
    CommentNotificationAdapter adapter;
    Query query;
    GetPageListener pageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_notification);

        TextView lbl = (TextView) findViewById(R.id.title_info);
        lbl.setText(getResources().getString(R.string.comment_notification));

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
        adapter = new CommentNotificationAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new EndlessScrollListener());
        pageListener = new GetPageListener();

        loadComments();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (query != null)
            query.removeEventListener(pageListener);
    }

    /**
     * Each page ends one below the oldest dateTime loaded so far, so the boundary entry is not
     * fetched twice.
     */
    public void loadComments() {
        loading = true;
        footerView.setVisibility(View.VISIBLE);
        if (MainActivity.currentUser.facebookId != null) {
            DatabaseReference commentsRef = FirebaseDatabase.getInstance().getReference("ikara/userComments").child(MainActivity.currentUser.facebookId);
            if (lastNotification == null)
                query = commentsRef.orderByChild("dateTime").limitToLast(pageSize).endAt("999999999999999");
            else
                query = commentsRef.orderByChild("dateTime").limitToLast(pageSize).endAt(lastNotification.dateTime - 1);
            query.addValueEventListener(pageListener);
        } else {
            footerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private class GetPageListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot snapshots) {
            // Children arrive oldest first; inserting each at one index keeps the list newest first.
            int insertAt = lastNotification != null ? previousSize : 0;
            for (DataSnapshot child : snapshots.getChildren()) {
                NotificationComment comment = child.getValue(NotificationComment.class);
                notifications.add(insertAt, comment);
            }
            totalCount = snapshots.getChildrenCount();

            if (notifications.size() != 0) {
                lastNotification = notifications.get(notifications.size() - 1);
                previousSize = notifications.size();
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            // A short page means nothing older remains.
            if (totalCount < pageSize)
                lastNotification = null;

            loading = false;
            footerView.setVisibility(View.GONE);
            adapter.setNotifications(notifications);
            // Each page is read once.
            query.removeEventListener(pageListener);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            loading = false;
            footerView.setVisibility(View.GONE);
        }
    }

    private class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int threshold = 5;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!loading && totalItemCount - visibleItemCount <= (threshold + firstVisibleItem) && totalCount == pageSize)
                loadComments();
        }
    }
}
