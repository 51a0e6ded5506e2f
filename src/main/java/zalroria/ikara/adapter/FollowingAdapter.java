/*
 * Lists the users being followed as rows with a round avatar, the name, a location text and a
 * gender icon, and opens a user's profile in UserActivity when the row is tapped. setUsers swaps
 * the list and notifies the view, and getView binds each row from the user at that position.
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

public class FollowingAdapter extends BaseAdapter {

    /**
     * Empty until setUsers is called; the list passed in is kept itself and must not be null, or
     * getCount throws.
     */
    private ArrayList<User> users = new ArrayList<User>();
    private LayoutInflater inflater = null;
    private Context context;

    public FollowingAdapter(Context context) {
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
        // Unchecked lookup, so an out-of-range position throws from ArrayList.get.
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final User user = users.get(position);
        // A recycled view is kept only when it has the avatar view; otherwise a new following row
        // is inflated in its place.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.following_row, null);
        } else {
            ImageView avatar = (ImageView) vi.findViewById(R.id.imgAvatar);
            if (avatar == null) {
                vi = inflater.inflate(R.layout.following_row, null);
            }
        }
        ImageView avatar = (ImageView) vi.findViewById(R.id.imgAvatar);
        TextView message = (TextView) vi.findViewById(R.id.tvName);
        TextView distance = (TextView) vi.findViewById(R.id.tvDistance);
        ImageView imgGender = (ImageView) vi.findViewById(R.id.imgGender);

        // An exact, case-sensitive "female" picks the first icon, and any other non-null value
        // picks the second. Null gender clears the icon.
        if (user.gender != null) {
            if (user.gender.compareTo("female") == 0) {
                imgGender.setBackgroundResource(R.drawable.ic_gender_female);
            } else {
                imgGender.setBackgroundResource(R.drawable.ic_gender_male);
            }
        } else {
            imgGender.setBackgroundResource(0);
        }

        Picasso.with(context).load(user.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop()
                .placeholder(R.drawable.default_avatar).into(avatar);

        message.setText(user.name);
        // A null location falls back to the not-updated string.
        if (user.location != null) {
            distance.setText(String.valueOf(user.location));
        } else {
            distance.setText(String.valueOf(context.getResources().getString(R.string.not_updated)));
        }

        // Each bind sets a new listener that captures the current user, replacing the one a
        // recycled row had.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("user", user);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });
        return vi;
    }

}
