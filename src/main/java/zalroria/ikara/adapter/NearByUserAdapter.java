/*
 * Lists nearby users with a round-cropped avatar, their name, and their distance plus location,
 * and opens a UserActivity for that user when a row is tapped. setUsers swaps in a new list and
 * redraws.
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

import zalroria.ikara.R;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.UserActivity;

public class NearByUserAdapter extends BaseAdapter {
    private ArrayList<User> users = new ArrayList<>();
    private LayoutInflater inflater = null;
    private Context context;

    public NearByUserAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void setUsers(ArrayList<User> data) {
        this.users = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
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
        // A recycled view is reused only if it contains the avatar view; otherwise a fresh row is
        // inflated so the lookups below find their views.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.nearby_user_item, null);
        } else {
            ImageView avatar = (ImageView) vi.findViewById(R.id.added_avatar);
            if (avatar == null) {
                vi = inflater.inflate(R.layout.nearby_user_item, null);
            }
        }
        ImageView avatar = (ImageView) vi.findViewById(R.id.added_avatar);
        TextView message = (TextView) vi.findViewById(R.id.added_name);
        TextView distance = (TextView) vi.findViewById(R.id.joined_date);
        // Picasso loads the profile image into the avatar, shows the default avatar until the
        // image arrives, and crops it to a circle.
        Picasso.with(context).load(user.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.default_avatar_image).into(avatar);
        message.setText(user.name);
        // The pattern has no fraction digits, so values are rounded to whole numbers: 850 gives
        // "850 m", and 12400 gives "12 km" because 12.4 rounds down.
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        if (user.distance < 1000.0F) {
            String yourFormattedString = formatter.format(user.distance);
            distance.setText(yourFormattedString + " m  " + user.location);
        } else {
            String yourFormattedString = formatter.format(user.distance / 1000.0F);
            distance.setText(yourFormattedString + " km  " + user.location);
        }
        // The tapped user is put into the intent's extras as a Serializable under the key "user"
        // before the activity is started from the adapter's context.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", user);
                i.putExtras(bundle);
                context.startActivity(i);
            }
        });
        return vi;
    }
}
