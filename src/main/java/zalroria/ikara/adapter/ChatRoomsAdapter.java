/*
 * Shows a list of ChatRoom entries, each with a circular thumbnail, the room name with its user
 * count and a description. setChatRooms replaces the list and redraws. getView reuses recycled
 * rows but binds the content and click listeners again on every call, and a tap opens
 * ChatRoomActivity for that room.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.R;
import zalroria.ikara.serializable.ChatRoom;
import zalroria.ikara.ui.ChatRoomActivity;

public class ChatRoomsAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<ChatRoom> chatRooms = new ArrayList<ChatRoom>();

    public ChatRoomsAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public final void setChatRooms(ArrayList<ChatRoom> data) {
        this.chatRooms = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so setChatRooms(null) shows no rows; getItem and getView
        // have no such check.
        return chatRooms != null ? chatRooms.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return chatRooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private LayoutInflater inflater = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if (convertView == null) {
            // A new row is inflated against parent without attaching, so it takes its layout
            // params from the list; recycled rows skip this step.
            vi = inflater.inflate(R.layout.room_chat_item, parent, false);
        }

        final ChatRoom chatRoom = chatRooms.get(position);

        ImageView avatar = (ImageView) vi.findViewById(R.id.imgAvatar);
        LinearLayout chatRoomRow = (LinearLayout) vi.findViewById(R.id.chatRoomRow);
        TextView message = (TextView) vi.findViewById(R.id.textMessage);
        TextView description = (TextView) vi.findViewById(R.id.description);

        Picasso.with(context)
                .load(chatRoom.thumbnail)
                .transform(new CropCircleTransformation())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.event_icon)
                .into(avatar);


        // For example, naturalName "Lobby" with totalUsers 12 shows "Lobby (12)".
        message.setText(chatRoom.naturalName + " (" + chatRoom.totalUsers + ")");
        description.setText(chatRoom.description);

        // A new listener is built on each bind so that it captures the room at this position,
        // which matters when a recycled row is shown again.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChatRoomActivity.class);

                Bundle bundle = new Bundle();

                // The activity receives the room's roomName and its display naturalName as two
                // extras.
                bundle.putSerializable("roomName", chatRoom.roomName);
                bundle.putSerializable("naturalName", chatRoom.naturalName);
                intent.putExtras(bundle);

                context.startActivity(intent);
            }
        };

        // The same listener is attached to the row and to its three child views, so a tap on any
        // of them opens the same room.
        chatRoomRow.setOnClickListener(onClickListener);
        avatar.setOnClickListener(onClickListener);
        message.setOnClickListener(onClickListener);
        description.setOnClickListener(onClickListener);

        return vi;
    }
}
