/*
 * Lists comment notifications, each row telling who commented on or replied to which recording,
 * with avatar and time, and turns a tap into playback. Tapping the row whitens it and calls
 * loadRecording, which fetches the recording by a signed server call. It then either resumes the
 * recording the player already holds and opens OnlineRecordingActivity, or starts the fetched one
 * through MainActivity. Tapping the avatar opens UserActivity instead. Rows are recycled, and each
 * keeps its inflated background in its tag so every bind can undo the whitening.
 */
package zalroria.ikara.adapter;

import zalroria.ikara.R;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.GetRecordingResponse;
import zalroria.ikara.serializable.NotificationComment;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.OnlineRecordingActivity;
import zalroria.ikara.ui.UserActivity;

public class CommentNotificationAdapter extends BaseAdapter {
    /**
     * Recreated by each loadRecording call and dismissed when the request answers or fails.
     */
    ProgressDialog progressDialog;
    /**
     * Each adapter holds its own inflater, built from the context it was given.
     */
    private LayoutInflater inflater = null;
    private Context context;
    private ArrayList<NotificationComment> notifications = new ArrayList<NotificationComment>();

    public CommentNotificationAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the given list by reference and refreshes the view.
     */
    public void setNotifications(final ArrayList<NotificationComment> data) {
        notifications = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end is logged and yields null instead of throwing.
        if (position < notifications.size()) {
            return notifications.get(position);
        }
        else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + notifications.size());
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself; an out-of-range position is logged and gets 0.
        if (position < notifications.size()) {
            return position;
        }
        else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + notifications.size());
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. The texts, avatar, listeners and the row's
        // original background are rebound.
        View rowView = convertView;
        // The item is read before any view work, so a bad position throws here and leaves no
        // half-bound row.
        final NotificationComment currentNotification = notifications.get(position);

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.comment_notification_row, null);
            // The background is saved only when the row is first inflated, so the tag holds the
            // layout's own drawable and not the white set by a later tap.
            rowView.setTag(rowView.findViewById(R.id.lnCommentItem).getBackground());
        }

        final LinearLayout lnCommentItem = (LinearLayout) rowView.findViewById(R.id.lnCommentItem);
        lnCommentItem.setBackgroundDrawable((Drawable) rowView.getTag());
        ImageView avatar =  (ImageView) rowView.findViewById(R.id.imgAvatar);
        TextView message =  (TextView) rowView.findViewById(R.id.message);

        TextView timeAgo =  (TextView) rowView.findViewById(R.id.timeAgo);
        Picasso.with(context)
                .load(currentNotification.userProfile)
                .transform(new CropCircleTransformation())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.default_avatar)
                .into(avatar);
        // A null parentCommentId marks a comment on the recording, whose text also says the
        // recording is the reader's own; any other value marks a reply. recordingName must be
        // non-null, since it is upper-cased.
        if(currentNotification.parentCommentId == null)  {

            message.setText(    currentNotification.userName + " đã bình luận \""
                            +   currentNotification.message+ "\""
                            +  " trong bài thu "
                            + currentNotification.recordingName.toUpperCase()
                            + " của bạn");
        }
        else {
            message.setText(currentNotification.userName + " đã trả lời \"" + currentNotification.message + "\" trong bài thu " + currentNotification.recordingName.toUpperCase());
        }
        Date date = new Date();
        date.setTime(currentNotification.dateTime);
        timeAgo.setText(Utils.formatPrettyTime(date));

        lnCommentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The white set here stays only until the row is bound again, when the drawable in
                // the tag is restored.
                lnCommentItem.setBackgroundColor(Color.parseColor("#ffffff"));

                loadRecording(currentNotification.recordingId);
            }
        });

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User u=  new User();
                u.userId = currentNotification.userId;
                u.facebookId = currentNotification.userId;
                Intent intent = new Intent(CommentNotificationAdapter.this.context, UserActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("user", u);
                intent.putExtras(b);
                CommentNotificationAdapter.this.context.startActivity(intent);
            }
        });

        return rowView;
    }

    /**
     * Fetches a recording by id and starts its playback; the result arrives later on Retrofit's
     * callback, so this method returns before anything plays.
     */
    public void loadRecording(String recordingId) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.loading_recording));
        if(MainActivity.ikaraPlayer.currentRecording !=null
                && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recordingId) == 0) {
            progressDialog.show();
        }
        // The request carries the cached device id as userId, the recording id and the app
        // language. It is turned into JSON, and the string DigitalSignature2.sign returns for that
        // JSON is the only argument given to getRecording.
        GetRecordingRequest getRecordingRequest = new GetRecordingRequest();
        getRecordingRequest.userId = Utils.getCachedDeviceId(context);
        getRecordingRequest.recordingId = recordingId;
        getRecordingRequest.language = AppConstants.language;
        String json = Utils.toJson(getRecordingRequest);
        String signature = DigitalSignature2.sign(json);
        Call<GetRecordingResponse> call = Server.api.getRecording(signature);
        call.enqueue(new Callback<GetRecordingResponse>() {
            @Override
            public void onResponse(Response<GetRecordingResponse> response) {
                progressDialog.dismiss();
                // A missing body and a body without a recording both lead to the deleted-recording
                // toast below.
                Recording recording = response.body() != null ? response.body().recording : null;
                if (recording != null) {
                    // the recording already loaded in the player is reopened instead of played again
                    if(MainActivity.ikaraPlayer.currentRecording !=null && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
                        // A non-null mixed video URL resumes video; otherwise audio is resumed.
                        if(MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null)
                            MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                        else
                            MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                        // enabled is set before OnlineRecordingActivity starts.
                        MainActivity.ikaraPlayer.audioVideoPlayer.enabled = true;
                        Intent intent= new Intent(CommentNotificationAdapter.this.context, OnlineRecordingActivity.class);
                        CommentNotificationAdapter.this.context.startActivity(intent);
                    }
                    else {
                        // Any other recording goes to MainActivity.playRecording, after which the
                        // player status is set to ONPLAY.
                        MainActivity.instance.playRecording(recording);
                        MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                    }
                } else {
                    Toast.makeText(CommentNotificationAdapter.this.context, context.getResources().getString(R.string.recording_has_delete), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Failure only closes the dialog; no message is shown.
                progressDialog.dismiss();
            }
        });
    }
}
