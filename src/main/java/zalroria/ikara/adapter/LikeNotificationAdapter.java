/*
 * Lists like notifications in a ListView and lets the user act on them. getView fills a
 * row_notification row with the liker's avatar, a message built from the liker's name and the
 * upper-cased recording name, and a relative time. Tapping the row calls loadRecording, which
 * fetches the recording by id through Server.service with a signed request. If the shared
 * MainActivity player already holds that recording it resumes it; otherwise it starts playing the
 * fetched one. Tapping the avatar opens UserActivity for the liker.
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

/**
 * Handle a listview adapter
 */
public class LikeNotificationAdapter extends BaseAdapter
{

    /**
     * Each adapter holds its own inflater, built from the context it was given.
     */
    private LayoutInflater inflater = null;

    /**
     * Starts empty so the list view shows no rows before setNotifications is called.
     */
    private ArrayList<NotificationView> notifications = new ArrayList<NotificationView>();
    private Context                    context;
    /**
     * Replaced on every loadRecording call; the network callbacks dismiss whichever dialog this
     * field holds when they run.
     */
    ProgressDialog progressDialog;

    public LikeNotificationAdapter(Context _context)
    {
        super();
        context = _context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list reference and asks the list view to redraw.
     */
    public final void setNotifications(ArrayList<NotificationView> data)
    {
        notifications = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return notifications.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Out-of-range positions log and return null; getView indexes the list directly instead.
        if (position < notifications.size()) return notifications.get(position);
        else
        {
            Log.e("UNKNOWN ERROR",
                    "SearchViewRowAdapter.getItem(position=" + position
                            + ") data.size() = " + notifications.size());
            return null;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id; out-of-range positions log and yield 0.
        if (position < notifications.size()) return position;
        Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position="
                + position + ") data.size() = " + notifications.size());
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        final NotificationView currentNotification = notifications.get(position);

        if (convertView == null){
            v = inflater.inflate(R.layout.row_notification, null);
            // The row's background drawable is stored as the view tag once, when the row is
            // inflated, so later binds can restore it after a tap has whitened the row.
            v.setTag(v.findViewById(R.id.ln_comment_item).getBackground());
        }
        final LinearLayout lnCommentItem = (LinearLayout) v.findViewById(R.id.ln_comment_item);
        // Puts the saved background back on every bind; setBackgroundDrawable is the older name
        // for setBackground.
        lnCommentItem.setBackgroundDrawable((Drawable) v.getTag());
        ImageView avatar = (ImageView) v.findViewById(R.id.ivAvatar);
        TextView message = (TextView) v.findViewById(R.id.tvTitle);
        TextView timeAgo = (TextView) v.findViewById(R.id.tvTimeAgo);
        Picasso.with(context).load(currentNotification.userProfile).transform(new CropCircleTransformation()).fit().centerCrop()
                .placeholder(R.drawable.cn_default_avatar) .into(avatar);

        // The recording name is upper-cased before it is placed in the fixed message text.
        message.setText(currentNotification.userName+" đã thích bài thu "+currentNotification.recordingName.toUpperCase()+" của bạn");
        final Date date = new Date();
        // dateTime is taken as milliseconds since the epoch, the unit Date.setTime expects, and
        // Utils.formatPrettyTime turns it into the relative time.
        date.setTime(currentNotification.dateTime);
        timeAgo.setText(Utils.formatPrettyTime(date));
        // Tapping whitens the row and then loads the recording. getView puts the row's original
        // background back, so a recycled row doesn't keep it.
        lnCommentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lnCommentItem.setBackgroundColor(Color.parseColor("#ffffff"));
                loadRecording(currentNotification.recordingId);
            }
        });
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the ids are filled: both userId and facebookId receive the notification's
                // userId, and the User goes to UserActivity as the "user" extra.
                User user = new User();
                user.userId = currentNotification.userId;
                user.facebookId = currentNotification.userId;

                Intent intent = new Intent(context, UserActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("user", user);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });
        return v;
    }
    public final void loadRecording(String recordingId)
    {
        // A new dialog is made on each call but shown only when the requested recording is the one
        // the player already holds; both callbacks dismiss it either way.
        progressDialog = new ProgressDialog(context);

        progressDialog.setMessage(context.getResources().getString(R.string.please_wait));

        if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recordingId) == 0)
        {
            progressDialog.show();
        }

        GetRecordingRequest request = new GetRecordingRequest();
        // The request names this device by its cached id, along with the recording id and the
        // app's language.
        request.userId = Utils.getCachedDeviceId(context);
        request.recordingId = recordingId;
        request.language = AppConstants.language;

        String message = Utils.toJson(request);
        // Only the string returned by DigitalSignature2.sign is passed to getRecording. The call
        // is enqueued, so this method returns before any response arrives.
        String signature = DigitalSignature2.sign(message);
        Server.service.getRecording(signature).enqueue(new Callback<GetRecordingResponse>() {
            @Override
            public final void onResponse(Response<GetRecordingResponse> response)
            {
                progressDialog.dismiss();
                // body() is null for a non-successful HTTP response, which is treated as a
                // response without a recording.
                Recording recording = response.body() != null ? response.body().recording : null;
                // A missing recording, whether from a null body or a body without one, ends in the
                // unexpected-error toast.
                if (recording != null)
                {
                    //Check recordingId is playing
                    if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0)
                    {
                        // Video or audio is chosen from the player's current recording, which here
                        // has the same id as the fetched one.
                        if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null)
                        {
                            MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                        } else
                        {
                            MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                        }
                        MainActivity.ikaraPlayer.audioVideoPlayer.enabled = true;
                        Intent recordView = new Intent(context, OnlineRecordingActivity.class);

                        context.startActivity(recordView);
                    } else
                    {
                        // A different recording is handed to MainActivity to play, and the player
                        // status is set after that.
                        MainActivity.instance.playRecording(recording);
                        MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                    }
                } else
                {
                    Toast vh = Toast.makeText(context,
                            context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG);
                    vh.show();
                }

            }

            // Failures close the dialog and show the unexpected-error toast.
            @Override
            public final void onFailure(Throwable t)
            {
                progressDialog.dismiss();
                Toast.makeText(context,
                        context.getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
            }
        });


    }
}
