/*
 * Shows notification rows in a ListView filled through setNotifications. Each row names a user and
 * one of the current user's recordings. getView fills a reused or new row with the user's avatar,
 * a message built from the user name and the upper-cased recording name, and a relative time.
 * Tapping the row turns it white and calls playRecording, which fetches the recording with a
 * signed request. It then either reopens the player for the current recording or starts playback
 * through MainActivity. Tapping the avatar opens that user's profile, and the progressDialog field
 * is shared between playRecording and its asynchronous callbacks.
 */
package zalroria.ikara.adapter;

import zalroria.ikara.common.AppConstants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.GetRecordingResponse;
import zalroria.ikara.serializable.NotificationView;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.OnlineRecordingActivity;
import zalroria.ikara.ui.UserActivity;

public class ViewNotificationAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<NotificationView> notifications = new ArrayList<>();
	/**
	 * Held per instance, obtained from this adapter's context.
	 */
	private LayoutInflater inflater = null;
	ProgressDialog progressDialog;

	public ViewNotificationAdapter(final Context context) {
		super();
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the caller's list reference and asks the attached list view to redraw.
	 */
	public final void setNotifications(ArrayList<NotificationView> data) {
		this.notifications = data;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.notifications.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or above the size are logged and answered with null instead of throwing;
		// negative positions still go to the list.
		if (position < this.notifications.size()) {
			return this.notifications.get(position);
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = "
					+ this.notifications.size());
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Same bound as getItem: positions at or above the size are logged and get id 0, and valid
		// ones use the position as id.
		if (position < this.notifications.size()) {
			return position;
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = "
					+ this.notifications.size());
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		final NotificationView currentNotification = this.notifications.get(position);
		// Reuses convertView. The text, image, background and listeners below are all set again
		// for the current notification.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.viewrow_notification, null);
			// The layout's original background is stored in the tag once per inflated row. A click
			// replaces it with white, so each bind restores the saved drawable and a recycled row
			// does not keep an earlier notification's white.
			vi.setTag(vi.findViewById(R.id.lnCommentItem).getBackground());
		}

		final LinearLayout lnCommentItem = (LinearLayout) vi.findViewById(R.id.lnCommentItem);
		lnCommentItem.setBackgroundDrawable((Drawable) vi.getTag());
		ImageView avatar = (ImageView) vi.findViewById(R.id.imgAvatar);
		TextView message = (TextView) vi.findViewById(R.id.tvMesage);
		TextView timeAgo = (TextView) vi.findViewById(R.id.tvTimeAgo);
		Picasso.with(this.context).load(currentNotification.userProfile).transform(new CropCircleTransformation()).fit().centerCrop()
				.placeholder(R.drawable.user_ac).into(avatar);

		// recordingName must be non-null because it is upper-cased here.
		message.setText(currentNotification.userName + " đang nghe bài thu "
				+ currentNotification.recordingName.toUpperCase() + " của bạn");

		// dateTime is taken as milliseconds since the epoch, the unit Date.setTime expects.
		Date date = new Date();
		date.setTime(currentNotification.dateTime);
		timeAgo.setText(Utils.formatPrettyTime(date));
		lnCommentItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				// The white background marks the row as opened until the row is bound again.
				lnCommentItem.setBackgroundColor(Color.parseColor("#ffffff"));
				playRecording(currentNotification.recordingId);

			}
		});

		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the id fields are filled, with the notification's userId copied into both
				// userId and facebookId, so UserActivity receives a partial user.
				User user = new User();
				user.userId = currentNotification.userId;
				user.facebookId = currentNotification.userId;

				Intent intent = new Intent(context, UserActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("user", user);
				intent.putExtras(bundle);
				context.startActivity(intent);

			}
		});
		return vi;
	}

	public final void playRecording(final String recordingId) {
		// A new dialog is created on each call and stored in the field that the callbacks dismiss.
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage(this.context.getResources().getString(R.string.download_message));
		// The dialog is shown only when the requested recording is already the player's current
		// one; for other recordings it is created but never shown.
		if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null
				&& MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recordingId) == 0) {
			this.progressDialog.show();
		}
		GetRecordingRequest getRecordingRequest = new GetRecordingRequest();
		// The request identifies the caller by the cached device id and uses the app's configured
		// language.
		getRecordingRequest.userId = Utils.getCachedDeviceId(this.context);
		getRecordingRequest.recordingId = recordingId;
		getRecordingRequest.language = AppConstants.language;
		// The JSON form of the request is signed and sent asynchronously, and the playback
		// decision happens in the callbacks.
		Server.api.getRecording(DigitalSignature2.sign(Utils.toJson(getRecordingRequest)))
				.enqueue(new Callback<GetRecordingResponse>() {
					@Override
					public final void onResponse(Response<GetRecordingResponse> response) {
						// Dismissed first so that every response, including one with an empty
						// body, closes the dialog.
						progressDialog.dismiss();
						// A response without a body ends here with no message to the user.
						if (response.body() == null) {
							return;
						}
						Recording recording = response.body().recording;
						if (recording != null) {
							// The recording is already the current one: reopen its player
							if (MainActivity.ikaraPlayer.currentRecording != null
									&& MainActivity.ikaraPlayer.currentRecording.recordingId != null
									&& MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
								// A video URL selects video playback, otherwise audio. enabled is
								// set before OnlineRecordingActivity starts.
								if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null) {
									MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
								} else {
									MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
								}
								MainActivity.ikaraPlayer.audioVideoPlayer.enabled = true;

								Intent intent = new Intent(context, OnlineRecordingActivity.class);
								context.startActivity(intent);
							} else {
								// A different recording is handed to MainActivity to play, and
								// then the player status is set to ONPLAY.
								MainActivity.instance.playRecording(recording);
								MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
							}

						} else {
							// A null recording shows this message instead of playing.
							Toast.makeText(context,
									context.getResources().getString(R.string.recording_has_delete), Toast.LENGTH_LONG).show();
						}
					}

					// Failures close the dialog and show the error message.
					@Override
					public final void onFailure(Throwable t) {
						progressDialog.dismiss();
						// String.valueOf turns a null message into the text null rather than
						// throwing.
						Toast.makeText(context, String.valueOf(t.getMessage()), Toast.LENGTH_SHORT).show();
					}
				});

	}
}
