/*
 * Lists users with pending friend requests. Tapping a user's avatar or name opens UserActivity
 * with that user passed as JSON. The accept and reject buttons call the server on a background
 * thread, show a toast, and then ask the owning FriendRequestsView to reload. setUsers replaces
 * the backing list and triggers a redraw.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.FriendRequestsView;
import zalroria.ikara.ui.UserActivity;

public class FriendRequestsAdapter extends BaseAdapter {

	/**
	 * Each adapter holds its own inflater, built from the context it was given.
	 */
	private LayoutInflater inflater = null;
	private Context context;
	/**
	 * Starts empty, so the list shows no rows until setUsers is called.
	 */
	private ArrayList<User> users = new ArrayList<User>();
	private FriendRequestsView friendRequestsView;

	public FriendRequestsAdapter(Context context,FriendRequestsView friendRequestsView) {
		
		this.context = context;
		this.friendRequestsView = friendRequestsView;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final void setUsers(ArrayList<User> users) {
		// The given list is held by reference, and notifyDataSetChanged makes the list re-read it.
		this.users = users;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions are logged and give null instead of throwing.
		if (position < users.size()) return users.get(position);
		else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + users.size());
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The row position is the id; out-of-range positions are logged and give 0.
		if (position < users.size()) return position;
		else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + users.size());
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View vi;
		// Unlike getItem, there is no range check here, so position must be below users.size().
		final User user = users.get(position);
		
		if (convertView == null) {
			vi = inflater.inflate(R.layout.friendrequests_row, null);
		} else vi = convertView;
		
		SmartImageView avatar = (SmartImageView) vi.findViewById(R.id.avatar);
		TextView message = (TextView) vi.findViewById(R.id.message);
		ImageView addFriendButton = (ImageView) vi.findViewById(R.id.addFriendButton);
		ImageView removeFriendButton = (ImageView) vi.findViewById(R.id.removeFriendButton);
		
		// SmartImageView loads the avatar from this URL.
		avatar.setImageUrl(user.profileImageLink);
		message.setText(user.name);
		
		// Avatar and name open the same profile, using the user captured for this bind.
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,UserActivity.class);
				intent.putExtra("user", Utils.toJson(user));
				context.startActivity(intent);
			}
		});
		
		message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,UserActivity.class);
				intent.putExtra("user", Utils.toJson(user));
				context.startActivity(intent);
			}
		});
		
		// Handlers are set again on each bind, so a recycled row acts on the user it now shows.
		addFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncTask<String, Integer, String>() {

					@Override
					protected String doInBackground(String... params) {

						// "FAILED" marks an exception; otherwise the server's status string is
						// returned as it came.
						String retValue = "FAILED";

						try {
							retValue = Server.addFriend(context,user.facebookId).status;

						} catch (Exception e) {

						}

						return retValue;

					}

					@Override
					protected void onPostExecute(String retValue) {
						// Any status other than "FAILED" counts as success.
						if (retValue.equals("FAILED")) {
							Utils.showToast(context,context.getResources().getString(R.string.unknownError));
						} else {
							
							Utils.showToast(context,context.getResources().getString(R.string.friend));
							// Accepting reloads through refreshParent, while rejecting uses
							// refresh.
							friendRequestsView.refreshParent();
						}

					}
				}.execute("");
			}
		});
		
		removeFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncTask<String, Integer, String>() {

					@Override
					protected String doInBackground(String... params) {

						String retValue = "FAILED";

						try {
							// Same call pattern as accepting, but it removes the friend request.
							retValue = Server.removeFriend(context,user.facebookId).status;

						} catch (Exception e) {

						}

						return retValue;

					}

					@Override
					protected void onPostExecute(String retValue) {
						if (retValue.equals("FAILED")) {
							Utils.showToast(context,context.getResources().getString(R.string.unknownError));
						} else {
							Utils.showToast(context,context.getResources().getString(R.string.unfriend));
							friendRequestsView.refresh();
						}

					}
				}.execute("");
			}
		});
		
		return vi;
	}
}
