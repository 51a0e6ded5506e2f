/*
 * Lists a song's recordings as rows showing an avatar, the owner's name and view, comment and like
 * counts, and plays or opens a recording on tap. setRecordings swaps in a new list and refreshes,
 * while getView reuses a recycled row when one is given and rebinds every field. A tap either
 * resumes the recording already loaded in MainActivity's shared player and opens
 * OnlineRecordingActivity, or asks MainActivity to show that recording's details and sets the
 * player status.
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

public class RecordingsOfSongAdapter extends BaseAdapter {
    /**
     * Each adapter keeps its own inflater, built from its context.
     */
    private LayoutInflater inflater = null;
    private ArrayList<Recording> recordings = new ArrayList<>();
    private Context context;

    public RecordingsOfSongAdapter(Context a) {
        context = a;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so the caller's later changes show
     * on the next redraw. It must be non-null because getCount reads its size.
     */
    public final void setRecordings(ArrayList<Recording> data) {
        this.recordings = data;
        notifyDataSetChanged();
    }

    public int getCount() {
        return recordings.size();
    }

    /**
     * An out-of-range position is logged and returns null instead of throwing.
     */
    public Object getItem(int position) {
        if (position < recordings.size()) {
            return recordings.get(position);
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + recordings.size());
            return null;
        }
    }

    /**
     * An out-of-range position is logged and returns 0 instead of throwing.
     */
    public long getItemId(int position) {
        if (position < recordings.size()) {
            return position;
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + recordings.size());
            return 0;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.duet_recording_row, null);
        }
        final Recording currentNotification = recordings.get(position);

        ImageView imgAvatar = (ImageView) vi.findViewById(R.id.imgAvatar);
        TextView tvLyrics = (TextView) vi.findViewById(R.id.tvLyrics);

        TextView tvViewNo = (TextView) vi.findViewById(R.id.tvViewNo);
        TextView tvCommentNo = (TextView) vi.findViewById(R.id.tvCommentNo);
        TextView tvLikeNo = (TextView) vi.findViewById(R.id.tvLikeNo);

        // The avatar source falls through the owner's image, the recording thumbnail, the song
        // thumbnail, and finally the bundled default avatar, each cropped to a circle. Reaching
        // the song step requires song to be non-null.
        if (currentNotification.owner != null && currentNotification.owner.profileImageLink != null) {
            Picasso.with(context).load(currentNotification.owner.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.default_avatar).into(imgAvatar);
        } else if (currentNotification.thumbnailImageUrl != null) {
            Picasso.with(context).load(currentNotification.thumbnailImageUrl).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.default_avatar).into(imgAvatar);
        } else if (currentNotification.song.thumbnailUrl != null) {
            Picasso.with(context).load(currentNotification.song.thumbnailUrl).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.default_avatar).into(imgAvatar);
        } else {
            Picasso.with(context).load(R.drawable.default_avatar).transform(new CropCircleTransformation()).fit().centerCrop().into(imgAvatar);
        }

        // A missing owner, a null name or an empty name shows the unknown-user text. The name is
        // written into the tvLyrics view.
        if (currentNotification.owner == null || currentNotification.owner.name == null || currentNotification.owner.name.compareTo("") == 0) {
            tvLyrics.setText(context.getString(R.string.unknown_user));
        } else {
            tvLyrics.setText(currentNotification.owner.name);
        }

        // A null counter sets empty text so that recycled rows don't keep old numbers.
        if (currentNotification.viewCounter != null) {
            tvViewNo.setText("" + currentNotification.viewCounter);
        } else {
            tvViewNo.setText("");
        }

        if (currentNotification.noComment != null) {
            tvCommentNo.setText("" + currentNotification.noComment);
        } else {
            tvCommentNo.setText("");
        }

        if (currentNotification.noLike != null) {
            tvLikeNo.setText("" + currentNotification.noLike);
        } else {
            tvLikeNo.setText("");
        }

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this is the recording already loaded in the player, the matching media kind
                // resumes, the player is enabled and the playback activity opens. Any other
                // recording goes to showRecordingDetails.
                if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(currentNotification.recordingId) == 0) {
                    if (currentNotification.mixedRecordingVideoUrl != null) {
                        MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                    } else {
                        MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                    }
                    MainActivity.ikaraPlayer.audioVideoPlayer.enabled = true;
                    Intent mIntent = new Intent(context, OnlineRecordingActivity.class);
                    context.startActivity(mIntent);
                } else {
                    MainActivity.instance.showRecordingDetails(currentNotification);
                    MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                }
            }
        });

        return vi;
    }
}
