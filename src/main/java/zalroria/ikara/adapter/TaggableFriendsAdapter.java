package zalroria.ikara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.R;
import zalroria.ikara.serializable.User;

/**
 * Facebook friends that can be tagged in a share. Each row's check box sets the friend's
 * isSelected.
 */
public class TaggableFriendsAdapter extends BaseAdapter {

    private ArrayList<User> friends = new ArrayList<User>();
    private LayoutInflater inflater = null;
    private Context context;

    public TaggableFriendsAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void setFriends(ArrayList<User> data) {
        friends = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.taggable_friend_row, null);
        }
        final User friend = friends.get(position);
        ImageView avatar = (ImageView) vi.findViewById(R.id.imgAvatar);
        TextView name = (TextView) vi.findViewById(R.id.tvName);
        CheckBox selectFriend = (CheckBox) vi.findViewById(R.id.selectFriend);
        if (friend.profileImageLink != null && friend.profileImageLink.length() > 0) {
            Picasso.with(context).load(friend.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop()
                    .placeholder(R.drawable.default_avatar).into(avatar);
        } else {
            avatar.setImageResource(R.drawable.default_avatar);
        }
        name.setText(friend.name);
        // The listener is removed before the recycled box is set, so binding never changes a friend.
        selectFriend.setOnCheckedChangeListener(null);
        selectFriend.setChecked(friend.isSelected);
        selectFriend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                friend.isSelected = isChecked;
            }
        });
        return vi;
    }
}
