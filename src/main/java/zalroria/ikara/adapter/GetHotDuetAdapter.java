/*
 * Backs a list widget of hot duet recordings, building each row in getView from a reused or
 * freshly inflated layout. setRecordings swaps in a new list and notifies the widget, and
 * getCount, getItem and getItemId all read that same list. Each row shows a circle-cropped avatar
 * taken from the first available image URL, the owner name and three counters. A tap either
 * resumes the shared player held by MainActivity when it already holds that recording, or asks
 * MainActivity to show the recording's details.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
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
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.OnlineRecordingActivity;

/**
 * Adapter showing hot duet recordings.
 *
 */
public class GetHotDuetAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held per instance, obtained from this adapter's context.
     */
    private LayoutInflater inflater = null;
    /**
     * Starts empty so getCount returns 0 before setRecordings is first called.
     */
    private ArrayList<Recording> recordings = new ArrayList<>();

    public GetHotDuetAdapter(Context c) {
        context = c;
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list by reference and redraws; the list must be non-null, because getCount
     * reads its size.
     */
    public final void setRecordings(ArrayList<Recording> data) {
        recordings = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return recordings.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end are logged and answered with null rather than thrown.
        if (position < recordings.size()) {
            return recordings.get(position);
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + recordings.size());
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id; out-of-range positions are logged and get 0.
        if (position < recordings.size()) {
            return position;
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + recordings.size());
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the widget offers one; otherwise inflates a new row with no
        // parent, so the root's layout parameters from the XML are not applied from a container.
        View vi = convertView;
        final Recording currentNotification = recordings.get(position);
        if (convertView == null)
            vi = inflater.inflate(R.layout.duet_recording_row, null);

        final ImageView avatar = (ImageView) vi.findViewById(R.id.avatar);
        final TextView message = (TextView) vi.findViewById(R.id.message);
        TextView tvViewNo = (TextView) vi.findViewById(R.id.view);
        TextView tvCommentNo = (TextView) vi.findViewById(R.id.comment);
        TextView tvLikeNo = (TextView) vi.findViewById(R.id.favorite);
        // The avatar source falls back in order: owner profile image, recording thumbnail, song
        // thumbnail, then the bundled default; every path is circle-cropped, and the first three
        // show the default avatar while loading. The third test reads song, so a recording
        // reaching it must have one.
        if (currentNotification.owner.profileImageLink != null) {
            Picasso.with(context).load(currentNotification.owner.profileImageLink)
                    .transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.default_avatar)
                    .into(avatar);
        } else if (currentNotification.thumbnailImageUrl != null) {
            Picasso.with(context).load(currentNotification.thumbnailImageUrl)
                    .transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.default_avatar)
                    .into(avatar);
        } else if (currentNotification.song.thumbnailUrl != null) {
            Picasso.with(context).load(currentNotification.song.thumbnailUrl)
                    .transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.default_avatar)
                    .into(avatar);
        } else {
            Picasso.with(context).load(R.drawable.default_avatar)
                    .transform(new CropCircleTransformation()).fit().centerCrop().into(avatar);
        }
        message.setText(currentNotification.owner.name);

        // Each counter gets empty text when null, so a recycled row never shows the previous
        // recording's number.
        if (currentNotification.viewCounter != null)
            tvViewNo.setText(currentNotification.viewCounter + "");
        else
            tvViewNo.setText("");

        if (currentNotification.noComment != null)
            tvCommentNo.setText(currentNotification.noComment + "");
        else
            tvCommentNo.setText("");

        if (currentNotification.noLike != null)
            tvLikeNo.setText(currentNotification.noLike + "");
        else
            tvLikeNo.setText("");

        // A match on recordingId with the player's current recording resumes it in video or audio
        // mode, enables the player and opens OnlineRecordingActivity; any other recording goes to
        // MainActivity's details screen with status ONPLAY.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /* if current song is set to the same recording */
                if (MainActivity.ikaraPlayer.currentRecording != null
                        && MainActivity.ikaraPlayer.currentRecording.recordingId != null
                        && MainActivity.ikaraPlayer.currentRecording.recordingId
                        .compareTo(currentNotification.recordingId) == 0) {
                    if (currentNotification.mixedRecordingVideoUrl != null) {
                        MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                    } else {
                        MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                    }
                    MainActivity.ikaraPlayer.audioVideoPlayer.enabled = true;
                    Intent intent = new Intent(context, OnlineRecordingActivity.class);
                    context.startActivity(intent);
                } else {
                    MainActivity.instance.showRecordingDetails(currentNotification);
                    MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                }
            }
        });
        return vi;
    }
}
