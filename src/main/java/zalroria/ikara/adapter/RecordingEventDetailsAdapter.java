/*
 * Lists users, each row with an avatar and a name. Tapping a row opens UserActivity with that user
 * serialized under the "user" extra. setUsers replaces the whole list and triggers a redraw.
 */
package zalroria.ikara.adapter;

import zalroria.ikara.R;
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

import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.UserActivity;

public class RecordingEventDetailsAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Context context;
    /**
     * Empty until setUsers is called, so the list shows no rows at first; the list passed later
     * must be non-null.
     */
    private ArrayList<User> users = new ArrayList<User>();
    
    public RecordingEventDetailsAdapter(Context parentActivity) {
		this.context =  parentActivity;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final void setUsers(ArrayList<User> users) {
		this.users = users;
		this.notifyDataSetChanged();
	}
    
	@Override
	public int getCount() {
		return this.users.size();
	}

	@Override
	public Object getItem(int position) {
		// No bounds check here, unlike the other adapters; the position must be valid or get
		// throws.
		return this.users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        // Declared final so the click listener opens the user bound to this position.
        final User currentUser = this.users.get(position);
		// Tạo view và gán layout
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.recording_event_user_row, null);
        }
        
        ImageView imgAvatar = (ImageView)vi.findViewById(R.id.imgAvatar);
        TextView txtMessage = (TextView)vi.findViewById(R.id.message);
		//bind user's avatar
		Picasso.with(this.context).load(currentUser.profileImageLink).fit().centerCrop().placeholder(R.drawable.default_picture).into(imgAvatar);
		txtMessage.setText(currentUser.name);
		
		// Reassigned on every bind, so a recycled row opens the user it currently shows.
		vi.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent userActivity = new Intent(RecordingEventDetailsAdapter.this.context, UserActivity.class);
				Bundle b3 = new Bundle();
		        b3.putSerializable("user", currentUser);
				userActivity.putExtras(b3);
				context.startActivity(userActivity);
			}
		});
		
		return vi;
	}
}
