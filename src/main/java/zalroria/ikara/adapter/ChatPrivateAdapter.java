/*
 * Renders a private conversation as a list with one bubble per ChatPrivate message. updateData
 * replaces the message list and the other participant's avatar link together before a redraw.
 * getView picks a right-side layout for messages whose userId matches MainActivity.currentUser and
 * a left-side layout for all others. It also compares each message with the one at the next
 * position so that consecutive messages from one sender show a single avatar and timestamp.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.ChatPrivate;
import zalroria.ikara.ui.MainActivity;

public class ChatPrivateAdapter extends BaseAdapter {

    private Context context;
    /**
     * Avatar link for the other participant; the current user's avatar is read from
     * MainActivity.currentUser.
     */
    private String userProfile;
    private ArrayList<ChatPrivate> messages = new ArrayList<ChatPrivate>();

    public ChatPrivateAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Both values are replaced in one call, so the avatar link set here goes with the message list
     * set here.
     */
    public final void updateData(ArrayList<ChatPrivate> data, String userProfileImgLink) {
        this.messages = data;
        this.userProfile = userProfileImgLink;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end is logged and gives null; a negative one still throws from
        // ArrayList.get.
        if (position < messages.size()) {
            return messages.get(position);
        }

        Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + messages.size() + "");

        return null;
    }

    @Override
    public long getItemId(int position) {
        if (position < messages.size()) {
            return position;
        }

        Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + messages.size() + "");

        return 0;
    }

    private LayoutInflater inflater = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ChatPrivate currentNotification = messages.get(position);

        // convertView is overwritten here, so every call inflates a new row from the layout that
        // fits the sender. Views hidden for grouping on an earlier row therefore never carry over.
        if (currentNotification.userId.compareTo(MainActivity.currentUser.facebookId) == 0) {
            vi = inflater.inflate(R.layout.chate_private_right_line, parent, false);
        } else {
            vi = inflater.inflate(R.layout.chate_private_left_line, parent, false);
        }

        ImageView avatar = (ImageView) vi.findViewById(R.id.imgAvatar);
        TextView message = (TextView) vi.findViewById(R.id.textMessage);
        TextView timeAgo = (TextView) vi.findViewById(R.id.timeAgo);
        LinearLayout lnBubble = (LinearLayout) vi.findViewById(R.id.lnBubble);


        message.setText(currentNotification.message);
        Date date = new Date();
        // dateTime is used as milliseconds since the epoch and passed to Utils.formatPrettyTime
        // for display.
        date.setTime(currentNotification.dateTime);
        timeAgo.setText(Utils.formatPrettyTime(date));

        if (currentNotification.userId.compareTo(MainActivity.currentUser.facebookId) == 0) {
            Picasso.with(context)
                    .load(MainActivity.currentUser.profileImageLink)
                    .transform(new CropCircleTransformation())
                    .placeholder(R.drawable.event_icon)
                    .centerCrop()
                    .fit()
                    .centerCrop()
                    .into(avatar);
        } else {
            Picasso.with(context)
                    .load(userProfile)
                    .transform(new CropCircleTransformation())
                    .placeholder(R.drawable.event_icon)
                    .centerCrop()
                    .fit()
                    .centerCrop()
                    .into(avatar);
        }


        // When the message at the next position comes from the same sender, this row drops its
        // timestamp and avatar. For example, three messages in a row from one user show the avatar
        // only on the last of them.
        if (position + 1 < messages.size()) {
            ChatPrivate chatNodePrev = messages.get(position + 1);

            if (chatNodePrev != null && currentNotification.userId.compareTo(chatNodePrev.userId) == 0) {
                timeAgo.setVisibility(View.GONE);
                avatar.setVisibility(View.GONE);

                if (currentNotification.userId.compareTo(MainActivity.currentUser.facebookId) == 0) {
                    // For the current user's own grouped messages, the bubble's existing layout
                    // params are changed to pin it to the parent's right edge once the avatar is
                    // gone.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lnBubble.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lnBubble.setLayoutParams(params);
                }
            }
        }

        return vi;
    }
}
