/*
 * Shows the user's notifications in a list whose header holds a banner slider and three summary
 * rows for likes, comments and listens, each opening its own activity. Notifications are paged
 * from the server as the user scrolls. The list and page counter are static, so they outlive the
 * fragment and are shown at once when it is recreated. Later pages take their cursor from
 * Server.notificationsResponse, which every response overwrites. After each response the whole
 * list is saved as JSON in the default SharedPreferences under "notifications". onResume fills the
 * summary rows from the latest notifications kept as statics on MainActivity.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.NotificationAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Banner;
import zalroria.ikara.serializable.GetNotificationsRequest;
import zalroria.ikara.serializable.GetNotificationsResponse;
import zalroria.ikara.serializable.Notification;
import zalroria.ikara.serializable.NotificationComment;
import zalroria.ikara.serializable.NotificationView;

public class NotificationFragment extends Fragment implements BaseSliderView.OnSliderClickListener {

    private Context context;
    private NotificationAdapter adapter;
    public boolean loading;
    /**
     * Static and shared by all instances; pages are appended without duplicates, and the adapter
     * gets this same list.
     */
    public static ArrayList<zalroria.ikara.serializable.Notification> notifications = new ArrayList<>();
    private ListView listView;

    /**
     * Static page counter; 0 means the next request is sent without a cursor.
     */
    public static int page = 0;
    /**
     * Size of the most recent page before de-duplication; 0 stops the scroll listener from
     * requesting more.
     */
    public long lastPageSize;
    View footerView;
    TextView commentText;
    ImageView commentAvatar;
    TextView likeText;
    ImageView likeAvatar;
    TextView listeningText;
    ImageView listeningAvatar;

    public NotificationFragment() {
        lastPageSize = 0;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.context = getContext();
        View view = inflater.inflate(R.layout.fragment_user_notification, container, false);

        listView = (ListView) view.findViewById(R.id.act_nearby_user_lv);
        footerView = this.getLayoutInflater(savedInstanceState).inflate(R.layout.my_list_loading_view, null);
        listView.addFooterView(footerView);
        adapter = new NotificationAdapter(this.context);

        View headerView = this.getLayoutInflater(savedInstanceState).inflate(R.layout.header_user_recordings, null);

        SliderLayout slider = (SliderLayout) headerView.findViewById(R.id.slider_layout);
        slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        slider.setCustomAnimation(new DescriptionAnimation());
        // Slides do not advance on their own.
        slider.stopAutoCycle();

        // Adds one text slide per banner; its url is stored in the slide's bundle for
        // onSliderClick to read back.
        if (MainActivity.banners != null) {
            for (Banner item : MainActivity.banners) {
                TextSliderView sliderView = new TextSliderView(this.context);
                // Set properties
                sliderView.image(item.thumbnail)
                        .setScaleType(BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(this);

                Bundle bundle = new Bundle();
                bundle.putString("url", item.url);
                sliderView.bundle(bundle);
                slider.addSlider(sliderView);
            }
        }

        RelativeLayout likeNotification = (RelativeLayout) headerView.findViewById(R.id.notification_like);
        likeNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LikeNotificationActivity.class);
                startActivity(intent);
            }
        });
        likeText = (TextView) headerView.findViewById(R.id.notification_like_text);
        likeAvatar = (ImageView) headerView.findViewById(R.id.notification_like_avatar);

        RelativeLayout commentNotification = (RelativeLayout) headerView.findViewById(R.id.notification_comment);
        commentNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CommentNotificationActivity.class);
                startActivity(intent);
            }
        });
        commentText = (TextView) headerView.findViewById(R.id.notification_comment_text);
        commentAvatar = (ImageView) headerView.findViewById(R.id.notification_comment_avatar);

        RelativeLayout listeningNotification = (RelativeLayout) headerView.findViewById(R.id.notification_listening);
        listeningNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ViewNotificationActivity.class);
                startActivity(intent);
            }
        });
        listeningText = (TextView) headerView.findViewById(R.id.notification_listening_text);
        listeningAvatar = (ImageView) headerView.findViewById(R.id.notification_listening_avatar);

        // The header is added before setAdapter, which older Android versions require for header
        // views.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new CustomScrollListener());

        // A list kept from an earlier instance is shown at once, with lastPageSize set to its
        // count so scrolling can page. The call after this block requests a page in both branches,
        // continuing from the stored cursor when page is non-zero.
        if (notifications != null) {
            lastPageSize = notifications.size();
            adapter.setNotifications(notifications);
        } else {
            notifications = new ArrayList<>();
            loadNotifications();
        }
        loadNotifications();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        NotificationComment comment = MainActivity.lastCommentNotification;
        if (comment != null) {
            Picasso.with(this.context).load(comment.userProfile)
                    .transform(new CropCircleTransformation())
                    .fit().centerCrop().placeholder(R.drawable.default_avatar)
                    .into(commentAvatar);
            // A null parentCommentId means a comment on the user's recording; otherwise the text
            // describes a reply.
            if (comment.parentCommentId == null) {
                commentText.setText(comment.userName + " đã bình luận \"" + comment.message + "\" trong bài thu " + comment.recordingName + " của bạn");
            } else commentText.setText(comment.userName + " đã trả lời \"" + comment.message + "\" trong bài thu " + comment.recordingName);
        } else {
            // With no notification, only the avatar is reset to the default; the text keeps
            // whatever the layout or an earlier resume set.
            Picasso.with(this.context).load(R.drawable.default_avatar).fit().centerCrop().into(commentAvatar);
        }

        NotificationView like = MainActivity.lastLikeNotification;
        if (like != null) {
            Picasso.with(this.context).load(like.userProfile)
                    .transform(new CropCircleTransformation())
                    .fit().centerCrop().placeholder(R.drawable.default_avatar)
                    .into(likeAvatar);
            likeText.setText(like.userName + " đã thích bài thu " + like.recordingName + " của bạn");
        } else {
            Picasso.with(this.context).load(R.drawable.default_avatar).fit().centerCrop().into(likeAvatar);
        }

        NotificationView listening = MainActivity.lastViewNotification;
        if (listening != null) {
            Picasso.with(this.context).load(listening.userProfile)
                    .transform(new CropCircleTransformation())
                    .fit().centerCrop().placeholder(R.drawable.default_avatar)
                    .into(listeningAvatar);
            listeningText.setText(listening.userName + " đang nghe bài thu "+ listening.recordingName+" của bạn");
        } else {
            Picasso.with(this.context).load(R.drawable.default_avatar).fit().centerCrop().into(listeningAvatar);
        }
    }

    /**
     * Opens StatPendingLocalActivity with the tapped banner's url, passed on under the key "url".
     */
    @Override
    public final void onSliderClick(BaseSliderView slider) {
        Intent myIntent = new Intent(context, StatPendingLocalActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("url", slider.getBundle().getString("url"));
        myIntent.putExtras(bundle);
        context.startActivity(myIntent);
    }

    private void loadNotifications() {
        loading = true;
        footerView.setVisibility(View.VISIBLE);
        GetNotificationsRequest getNotificationsRequest = new GetNotificationsRequest();
        getNotificationsRequest.userId = Utils.getCachedDeviceId(context);
        getNotificationsRequest.language = AppConstants.language;
        getNotificationsRequest.platform = "ANDROID";
        // A cursor is sent only when a page has already been read and a stored response exists;
        // otherwise the first page is requested.
        if (page != 0 && Server.notificationsResponse != null) {
            getNotificationsRequest.cursor = Server.notificationsResponse.cursor;
        }

        Call<GetNotificationsResponse> call = Server.api.getNotifications(DigitalSignature.sign(Utils.toJson(getNotificationsRequest)));
        call.enqueue(new Callback<GetNotificationsResponse>() {
            @Override
            public final void onResponse(Response<GetNotificationsResponse> response) {
                // Stored even when null; a null body clears the cursor, so the next request goes
                // out without one.
                Server.notificationsResponse = response.body();
                if (response.body() != null) {
                    // Counts the raw page, so a page made only of duplicates still keeps paging
                    // going.
                    lastPageSize = response.body().notifications.size();
                    for (Notification recording : response.body().notifications) {
                        // contains relies on Notification.equals to drop entries already in the
                        // list.
                        if (notifications.contains(recording) == false) {
                            notifications.add(recording);
                        }
                    }
                    adapter.setNotifications(notifications);

                    // Advances only on a non-null body.
                    page++;
                }
                // Saves the full list on every response, including one with a null body; commit
                // writes synchronously and its result is ignored.
                String json = Server.gson.toJson(notifications);
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("notifications", json);
                editor.commit();

                loading = false;
                footerView.setVisibility(View.GONE);
            }

            // Only clears the loading state; page and cursor stay as they were, so the next scroll
            // retries.
            @Override
            public final void onFailure(Throwable t) {
                loading = false;
                footerView.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final void scrollToTop() {
        // Position 0 is the header view, so this scrolls back to the banner and summary rows.
        listView.setSelection(0);
    }

    private class CustomScrollListener implements AbsListView.OnScrollListener {
        private int visibleThreshold = 10;

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Loads when no request is running, the last page was non-empty and at most 10 rows
            // remain below the visible ones; e.g. 25 items, 7 visible, first at 8: 25-7=18 <=
            // 10+8, so a page loads.
            if (!loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem) && lastPageSize != 0) {
                loadNotifications();
            }
        }

        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }
    }
}
