/*
 * Feeds one list view with one of three row sets (comments, likes or notification entries), chosen
 * by viewType, which each setter switches as it swaps in its list and refreshes the view.
 * getCount, getItem, getItemId and getView all branch on that same viewType, so the list last
 * passed to a setter is the one shown while the other two stay stored but hidden. Every row shows
 * a circular avatar loaded by Picasso, a name or message and a time text. A tap opens UserActivity
 * with a User whose userId and facebookId both hold the entry's userId.
 */
package zalroria.ikara.adapter;

import zalroria.ikara.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Comment;
import zalroria.ikara.serializable.Like;
import zalroria.ikara.serializable.NotificationView;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.UserActivity;

public class CommentAdapter extends BaseAdapter {
    // Declare Variables
    public TextView titleView;
    /**
     * These public view fields, with titleView above, hold the views of the row most recently
     * built by getView; each call overwrites them, so they refer only to the last row bound.
     */
    public LinearLayout commentLayout;
    public TextView timeView;
    public TextView userNameView;
    public ImageView avatarView;
    public TextView timeAgoView;

    /**
     * 0 shows comments, 2 shows notifications, and any other value (the setters use 1) shows
     * likes; it starts at 0, so a fresh adapter shows the empty comment list.
     */
    int viewType = 0;
    /**
     * Each adapter holds its own inflater, built from the context it was given.
     */
    private LayoutInflater inflater = null;
    private Context context;
    private ArrayList<Comment> comments = new ArrayList<Comment>();
    private ArrayList<Like> likes = new ArrayList<Like>();
    private ArrayList<NotificationView> notifications = new ArrayList<NotificationView>();

    public CommentAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each setter keeps the given list by reference rather than copying it, and switches viewType
     * before notifyDataSetChanged so the refresh reads the new list.
     */
    public void setComments(final ArrayList<Comment> data) {
        comments = data;
        viewType = 0;
        notifyDataSetChanged();
    }
    public void setLikes(final ArrayList<Like> data) {
        likes = data;
        viewType = 1;
        notifyDataSetChanged();
    }
    public void setNotifications(final ArrayList<NotificationView> data) {
        notifications = data;
        viewType = 2;
        notifyDataSetChanged();
    }

    public int getViewType() {
        return viewType;
    }

    @Override
    public int getCount() {
        // Example: after setLikes with 4 likes, viewType is 1, which matches neither 0 nor 2, so
        // the count is likes.size(), 4.
        return viewType == 0? comments.size() : viewType == 2? notifications.size() : likes.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end of the active list is logged and yields null instead of
        // throwing.
        if (viewType == 0) {
            if (position < comments.size()) {
                return comments.get(position);
            }
            else {
                Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + comments.size());
                return null;
            }
        }
        else if (viewType == 2) {
            if (position < notifications.size()) {
                return notifications.get(position);
            }
            else {
                Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + notifications.size());
                return null;
            }
        }
        else {
            if (position < likes.size()) {
                return likes.get(position);
            }
            else {
                Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + likes.size());
                return null;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when the list changes; an out-of-range
        // position is logged and gets 0.
        if (viewType == 0) {
            if (position < comments.size()) {
                return position;
            }
            else {
                Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + comments.size());
                return 0;
            }
        }
        else if (viewType == 2) {
            if (position < notifications.size()) {
                return position;
            }
            else {
                Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + notifications.size());
                return 0;
            }
        }
        else {
            if (position < likes.size()) {
                return position;
            }
            else {
                Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + likes.size());
                return 0;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so no row carries
        // views or listeners from an earlier item.
        View rowView = null;

        if (viewType == 0) {
            // A comment of type 0 uses the comment layout and any other type the reply layout;
            // both layouts must contain every id looked up below.
            if(comments.get(position).type == 0)
                rowView = inflater.inflate(R.layout.comment_row, null);
            else
                rowView = inflater.inflate(R.layout.comment_reply_row, null);

            avatarView =  (ImageView) rowView.findViewById(R.id.imgAvatar);
            titleView =  (TextView) rowView.findViewById(R.id.message);
            userNameView =  (TextView) rowView.findViewById(R.id.tvUsername);
            timeView =  (TextView) rowView.findViewById(R.id.timeAgo);
            commentLayout =  (LinearLayout) rowView.findViewById(R.id.lnCommentItem);

            // Despite its name, this holds the comment being shown; its fields feed the avatar,
            // the texts and the profile opened on tap.
            final Comment currentUser = comments.get(position);
            Picasso.with(context)
                    .load(currentUser.userProfile)
                    .transform(new CropCircleTransformation())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar)
                    .into(avatarView);
            titleView.setText(currentUser.message);
            userNameView.setText(currentUser.userName);
            // dateTime is read as milliseconds since the epoch, as Date.setTime expects, and the
            // Date is handed to Utils.formatPrettyTime for the shown text.
            Date date = new Date();
            date.setTime(currentUser.dateTime);

            timeView.setText(Utils.formatPrettyTime(date));

            // In comment rows only the avatar takes a tap; the rest of the row has no listener
            // here.
            avatarView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The profile screen gets a User built from the single id the comment carries,
                    // placed in both userId and facebookId.
                    User u=  new User();
                    u.userId = currentUser.userId;
                    u.facebookId = currentUser.userId;
                    Intent intent = new Intent(CommentAdapter.this.context, UserActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("user", u);
                    intent.putExtras(b);
                    CommentAdapter.this.context.startActivity(intent);
                }
            });
        }
        else if (viewType == 2) {
            // Notification and like rows share the like_row layout and fill the same three views:
            // avatar, name and time.
            rowView = inflater.inflate(R.layout.like_row, null);

            avatarView =  (ImageView) rowView.findViewById(R.id.imgAvatar);
            titleView =  (TextView) rowView.findViewById(R.id.message);
            timeAgoView =  (TextView) rowView.findViewById(R.id.tvTimeAgo);

            final NotificationView currentUser = notifications.get(position);
            Picasso.with(context)
                    .load(currentUser.userProfile)
                    .transform(new CropCircleTransformation())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar)
                    .into(avatarView);
            titleView.setText(currentUser.userName);
            Date date = new Date();
            date.setTime(currentUser.dateTime);
            timeAgoView.setText(Utils.formatPrettyTime(date));

            // The whole row is clickable here. The early return fires only when the signed-in user
            // has a facebookId equal to this entry's userId; when that facebookId is null, every
            // row opens a profile.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // the signed-in user's own entry opens nothing
                    if(MainActivity.currentUser.facebookId != null && (MainActivity.currentUser.facebookId == null || MainActivity.currentUser.facebookId != null && currentUser.userId.compareTo(MainActivity.currentUser.facebookId) == 0))
                        return;
                    User u=  new User();
                    u.userId = currentUser.userId;
                    u.facebookId = currentUser.userId;
                    Intent intent = new Intent(CommentAdapter.this.context, UserActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("user", u);
                    intent.putExtras(b);
                    CommentAdapter.this.context.startActivity(intent);
                }
            });
        }
        else {
            // Any viewType other than 0 and 2 lands here and shows likes.
            rowView = inflater.inflate(R.layout.like_row, null);

            avatarView =  (ImageView) rowView.findViewById(R.id.imgAvatar);
            titleView =  (TextView) rowView.findViewById(R.id.message);
            timeAgoView =  (TextView) rowView.findViewById(R.id.tvTimeAgo);

            final Like currentUser = likes.get(position);
            Picasso.with(context)
                    .load(currentUser.userProfile)
                    .transform(new CropCircleTransformation())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar)
                    .into(avatarView);
            titleView.setText(currentUser.userName);
            Date date = new Date();
            date.setTime(currentUser.dateTime);
            timeAgoView.setText(Utils.formatPrettyTime(date));

            // Same rule as the notification branch: only an entry whose userId equals the
            // signed-in user's non-null facebookId opens nothing.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // the signed-in user's own entry opens nothing
                    if(MainActivity.currentUser.facebookId != null && (MainActivity.currentUser.facebookId == null || MainActivity.currentUser.facebookId != null && currentUser.userId.compareTo(MainActivity.currentUser.facebookId) == 0))
                        return;
                    User u=  new User();
                    u.userId = currentUser.userId;
                    u.facebookId = currentUser.userId;
                    Intent intent = new Intent(CommentAdapter.this.context, UserActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("user", u);
                    intent.putExtras(b);
                    CommentAdapter.this.context.startActivity(intent);
                }
            });
        }

        // The returned row is always a freshly inflated view of the layout picked above.
        return rowView;
    }


}
