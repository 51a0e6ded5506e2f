/*
 * Shows private chat threads in a ListView: getView fills a row_chat_private row with the other
 * user's name, avatar, last message and the thread's relative time. Tapping a row opens
 * ChatPrivateAcitivity for that friend when the signed-in user has a Facebook id, and shows
 * FacebookConnectDialog otherwise. setItems keeps the caller's list and asks the list view to
 * redraw, and getCount and getView read that list directly.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.ListChatPrivateItem;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.ChatPrivateAcitivity;
import zalroria.ikara.ui.FacebookConnectDialog;
import zalroria.ikara.ui.MainActivity;

/**
 * Handle a listview adapter
 */
public class ListChatPrivateAdapter extends BaseAdapter
{

    /**
     * Each adapter holds its own inflater, built from the context it was given.
     */
    private LayoutInflater inflater = null;

    /**
     * Starts empty so getCount returns 0 until setItems is called.
     */
    private ArrayList<ListChatPrivateItem> items = new ArrayList<ListChatPrivateItem>();
    private Context context;

    public ListChatPrivateAdapter(Context _context)
    {
        super();
        context = _context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void setItems(ArrayList<ListChatPrivateItem> data)
    {
        items = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Out-of-range positions log an error and return null instead of throwing.
        if (position < items.size()) return items.get(position);
        else
        {
            Log.e("UNKNOWN ERROR",
                    "SearchViewRowAdapter.getItem(position=" + position
                            + ") data.size() = " + items.size());
            return null;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id; out-of-range positions log and yield 0.
        if (position < items.size()) return position;
        Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position="
                + position + ") data.size() = " + items.size());
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Read before recycling is checked; the position must be below items.size() or
        // ArrayList.get throws.
        final ListChatPrivateItem currentNotification = items.get(position);

        View v = convertView;
        if (convertView == null){
                        v = inflater.inflate(R.layout.row_chat_private, null);
        }
        TextView userName = (TextView) v.findViewById(R.id.user_name);
        TextView timeAgo = (TextView) v.findViewById(R.id.tvTimeAgo);
        TextView message = (TextView) v.findViewById(R.id.tvTitle);
        ImageView avatar = (ImageView) v.findViewById(R.id.ivAvatar);
        userName.setText(currentNotification.userName);
        message.setText(currentNotification.lastMessage);

        final Date date = new Date();
        // dateTime is milliseconds since the epoch, the unit Date.setTime takes.
        date.setTime(currentNotification.dateTime);
        timeAgo.setText(Utils.formatPrettyTime(date));
        Picasso.with(context).load(currentNotification.userProfile).transform(new CropCircleTransformation()).fit()
                .centerCrop().placeholder(R.drawable.cn_default_avatar).into(avatar);

        // Set on every bind so a recycled row opens the chat for the thread it now shows.
        v.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (MainActivity.currentUser.facebookId != null) {
                    Intent intent = new Intent(context, ChatPrivateAcitivity.class);
                    Bundle b = new Bundle();
                    // The chat partner is rebuilt from the row: friendUserId becomes the
                    // facebookId, the name and avatar link are copied, and the User travels as the
                    // "user" extra.
                    User user = new User();
                    user.facebookId = currentNotification.friendUserId;
                    user.name = currentNotification.userName;
                    user.profileImageLink = currentNotification.userProfile;
                    b.putSerializable("user", user);
                    intent.putExtras(b);

                    context.startActivity(intent);
                } else  {
                    FacebookConnectDialog fbdialog = new FacebookConnectDialog(context);
                    fbdialog.show();
                }
            }
        });

        return v;
    }

}
