/*
 * Lists friends as rows with a round avatar, a name and a location, and opens the friend's profile
 * in UserActivity on tap. setUsers swaps the list and notifies the view, and getView fills each
 * row from the user at that position.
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
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.R;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.UserActivity;

public class FriendsAdapter extends BaseAdapter {

    /**
     * Empty until setUsers is called; the given list is kept itself, and a null list makes
     * getCount throw.
     */
    private ArrayList<User> users = new ArrayList<User>();
    private LayoutInflater inflater = null;
    private Context context;

    public FriendsAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public final void setUsers(ArrayList<User> data) {
        users = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        // Reads the list with no bounds check, so an out-of-range position throws.
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final User currentUser = users.get(position);
        // A recycled view without the avatar view is discarded and a new friend row is inflated.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.friend_row, null);
        } else {
            ImageView avatar = (ImageView) vi.findViewById(R.id.imgAvatar);
            if (avatar == null) {
                vi = inflater.inflate(R.layout.friend_row, null);
            }
        }
        ImageView avatar = (ImageView) vi.findViewById(R.id.imgAvatar);
        TextView message = (TextView) vi.findViewById(R.id.tvName);
        TextView distance = (TextView) vi.findViewById(R.id.tvDistance);
        Picasso.with(context).load(currentUser.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop()
                .placeholder(R.drawable.default_avatar).into(avatar);
        // A null name or null location each show the not-updated string instead.
        if (currentUser.name != null) {
            message.setText(String.valueOf(currentUser.name));
        } else {
            message.setText(String.valueOf(context.getResources().getString(R.string.not_updated)));
        }
        if (currentUser.location != null) {
            distance.setText(String.valueOf(currentUser.location));
        } else {
            distance.setText(String.valueOf(context.getResources().getString(R.string.not_updated)));
        }
        // The listener holds the user bound at this call, so a recycled row opens its newest user.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("user", currentUser);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });
        return vi;

    }

}
