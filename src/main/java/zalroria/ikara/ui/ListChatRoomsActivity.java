/*
 * Shows a list of chat rooms fetched from the server, with two back controls that close the
 * screen. onCreate binds a ChatRoomsAdapter to the list and hands it the chatRooms list, which
 * starts empty. onResume requests rooms only while that list is null or empty, then swaps the
 * response list into the adapter. onDestroy records the list's scroll position into two fields,
 * and onCreate applies them when both are set.
 */
package zalroria.ikara.ui;

import zalroria.ikara.R;
import zalroria.ikara.common.AppConstants;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.adapter.ChatRoomsAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.ChatRoom;
import zalroria.ikara.serializable.GetChatRoomsRequest;
import zalroria.ikara.serializable.GetChatRoomsResponse;

public class ListChatRoomsActivity extends AppCompatActivity {
	/**
	 * Replaced wholesale by the response list. It is set to null when the response has no body,
	 * which makes the next onResume request again.
	 */
	public ArrayList<ChatRoom> chatRooms;
	ProgressBar progressBar;
	ChatRoomsAdapter adapter;
	private ListView listView;
	private Integer savedFirstVisiblePosition;
	private Integer savedTopOffset;

	public ListChatRoomsActivity() {
		chatRooms = new ArrayList<ChatRoom>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatrooms);
		final TextView previous = (TextView) findViewById(R.id.previous);
		previous.setText(getResources().getString(R.string.chat_rooms_back));
		((RelativeLayout) findViewById(R.id.back_btn_rl)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				finish();
			}
		});

		((Button) findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				finish();
			}
		});
		this.progressBar = (ProgressBar) findViewById(R.id.progressBarLoading);
		this.listView = (ListView) findViewById(R.id.listView1);
		this.adapter = new ChatRoomsAdapter(this);
		this.listView.setAdapter(this.adapter);
		this.adapter.setChatRooms(this.chatRooms);
		// Both values stay null until onDestroy has run on this same instance; boxed Integers let
		// null mean that nothing was saved.
		if (this.savedFirstVisiblePosition != null && this.savedTopOffset != null) {
			this.listView.setSelectionFromTop(this.savedFirstVisiblePosition, this.savedTopOffset);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null or empty list triggers the request, so rooms already loaded are not fetched again
		// on each resume.
		if (this.chatRooms == null || this.chatRooms.size() == 0) {
			this.progressBar.setVisibility(View.VISIBLE);
			final GetChatRoomsRequest data = new GetChatRoomsRequest();
			// The request is serialized to JSON and signed by DigitalSignature before sending, and
			// enqueue runs the call asynchronously.
			data.userId = Utils.getCachedDeviceId(this);
			data.language = AppConstants.language;
			data.platform = "ANDROID";
			Server.api.getChatRooms(DigitalSignature.sign(Utils.toJson(data))).enqueue(new Callback<GetChatRoomsResponse>() {
				@Override
				public final void onResponse(final Response<GetChatRoomsResponse> response) {
					final GetChatRoomsResponse body = response.body();
					// A null body clears the field instead of keeping the old list. The adapter
					// keeps what it had, because it is only updated with a non-null list.
					ListChatRoomsActivity.this.chatRooms = (body == null) ? null : body.chatRooms;
					if (ListChatRoomsActivity.this.chatRooms != null) {
						ListChatRoomsActivity.this.adapter.setChatRooms(ListChatRoomsActivity.this.chatRooms);
					}
					ListChatRoomsActivity.this.progressBar.setVisibility(View.INVISIBLE);
				}

				@Override
				public final void onFailure(Throwable t) {
					// On a failed call the list is left as it was and only the spinner is hidden.
					ListChatRoomsActivity.this.progressBar.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		this.savedFirstVisiblePosition = this.listView.getFirstVisiblePosition();
		final View v = this.listView.getChildAt(0);
		// This is the offset of the first visible row's top edge; it is 0 when the list has no
		// child views.
		this.savedTopOffset = ((v == null) ? 0 : v.getTop());
		super.onDestroy();
	}
}
