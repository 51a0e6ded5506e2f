package zalroria.ikara.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.FriendRequestsAdapter;
import zalroria.ikara.common.AppConstants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRequestFriendsRequest;
import zalroria.ikara.serializable.GetRequestFriendsResponse;
import zalroria.ikara.serializable.User;

/**
 * Pending friend requests of the current user, beside the friends list (the parent). Accepting a
 * request in FriendRequestsAdapter refreshes both lists, rejecting one refreshes this list only.
 */
public class FriendRequestsView extends RelativeLayout {
	private Context context;
	private FriendsListView parent;
	private ProgressBar progressBar;
	private FriendRequestsAdapter adapter;
	public ArrayList<User> users = new ArrayList<User>();

	public FriendRequestsView(Context context, FriendsListView parent) {
		super(context);
		this.context = context;
		this.parent = parent;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.friend_requests_list, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBarLoading);
		ListView listView = (ListView) view.findViewById(R.id.listView1);
		adapter = new FriendRequestsAdapter(context, this);
		listView.setAdapter(adapter);
		addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		refresh();
	}

	/** Reloads the requests from the server. */
	public final void refresh() {
		progressBar.setVisibility(View.VISIBLE);
		GetRequestFriendsRequest request = new GetRequestFriendsRequest();
		request.userId = Utils.getCachedDeviceId(context);
		request.language = AppConstants.language;
		request.platform = "ANDROID";
		request.packageName = "zalroria.ikara";
		request.facebookId = MainActivity.currentUser.facebookId;
		Server.api.getRequestFriends(DigitalSignature.sign(Utils.toJson(request))).enqueue(new Callback<GetRequestFriendsResponse>() {
			@Override
			public void onResponse(Response<GetRequestFriendsResponse> response) {
				if (response.body() != null) {
					users = response.body().friends;
					adapter.setUsers(users);
				}
				progressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onFailure(Throwable t) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
	}

	/** After an accepted request: the requests and the friends list both change. */
	public final void refreshParent() {
		refresh();
		if (parent != null) {
			parent.refresh();
		}
	}
}
