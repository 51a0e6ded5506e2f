/*
 * Binds a list of Recording objects to list rows, each showing an avatar, the owner's name and how
 * often the recording has been sung as a duet. setRecordings replaces the whole list and triggers
 * a redraw, and getView reads from that list by position. Each row gets two click handlers: the
 * duet button either hands the recording as JSON to an external app or opens AskDuetActivity, and
 * a tap on the row either resumes the shared player in MainActivity.ikaraPlayer when it already
 * holds this recording or asks MainActivity.instance to show the recording's details.
 */
package zalroria.ikara.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.AskDuetActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.OnlineRecordingActivity;

public class Ask4DuetRecordingsOfSongAdapter extends BaseAdapter {

    private Context context;

    /**
     * Starts empty so that getCount returns 0 before setRecordings is first called.
     */
    private ArrayList<Recording> recordings = new ArrayList<Recording>();

    public Ask4DuetRecordingsOfSongAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public final void setRecordings(ArrayList<Recording> data) {
        // The caller's list is kept by reference, so later changes to it only show after the next
        // notifyDataSetChanged.
        this.recordings = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return recordings.size();
    }

    @Override
    public Object getItem(int position) {
        // Only the upper bound is checked: a position past the end is logged and gives null, while
        // a negative position still throws from ArrayList.get.
        if (position < recordings.size()) {
            return recordings.get(position);
        }

        Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + recordings.size() + "");

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position; a position past the end is logged and gives 0.
        if (position < recordings.size()) {
            return position;
        }

        Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + recordings.size() + "");

        return 0;
    }

    /**
     * Its null initializer runs before the constructor body, so the inflater assigned in the
     * constructor is the value that remains.
     */
    private LayoutInflater inflater = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final Recording currentNotification = recordings.get(position);

        // A recycled row is reused as it is; only when none is given is noti_row inflated, with no
        // parent.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.noti_row, null);
        }

        ImageView avatar = (ImageView) vi.findViewById(R.id.imgAvatar);
        TextView message = (TextView) vi.findViewById(R.id.textMessage);
        TextView distance = (TextView) vi.findViewById(R.id.textDistance);

        // The avatar source falls through in this order: the owner's profile image, the
        // recording's thumbnail, the song's thumbnail, then the bundled event_icon drawable, each
        // cropped to a circle.
        if (currentNotification.owner != null && currentNotification.owner.profileImageLink != null) {
            Picasso.with(context)
                    .load(currentNotification.owner.profileImageLink)
                    .transform(new CropCircleTransformation())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.event_icon)
                    .into(avatar);

        } else if (currentNotification.thumbnailImageUrl != null) {
            Picasso.with(context)
                    .load(currentNotification.thumbnailImageUrl)
                    .transform(new CropCircleTransformation())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.event_icon)
                    .into(avatar);
        } else if (currentNotification.song.thumbnailUrl != null) {
            Picasso.with(context)
                    .load(currentNotification.song.thumbnailUrl)
                    .transform(new CropCircleTransformation())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.event_icon)
                    .into(avatar);
        } else {
            Picasso.with(context)
                    .load(R.drawable.event_icon)
                    .transform(new CropCircleTransformation())
                    .fit()
                    .centerCrop()
                    .into(avatar);
        }

        // An empty owner name counts as missing, so the row shows the unknown_user string instead
        // of a blank.
        if (currentNotification.owner != null && currentNotification.owner.name != null
                && currentNotification.owner.name.compareTo("") != 0) {
            message.setText(currentNotification.owner.name);
        } else {
            message.setText(context.getString(R.string.unknown_user));
        }

        // featCounter is a boxed number checked for null first, so the comparison with 0 never
        // unboxes null. A value of 3 gives "3" followed by a fixed suffix, while null or 0 gives a
        // fixed no-duets message.
        if (currentNotification.featCounter == null || currentNotification.featCounter == 0) {
            distance.setText("Chưa có lần song ca nào.");
        } else {
            distance.setText(currentNotification.featCounter + " lần song ca");
        }

        Button btnDuet = (Button) vi.findViewById(R.id.btnDuet);
        // Listeners are set again on every bind, so a recycled row acts on the recording now at
        // this position and not on the one it showed before.
        btnDuet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This branch runs only when language is non-null and contains the fixed marker,
                // compared case-insensitively; every other recording, including one with no
                // language, goes to AskDuetActivity.
                if (currentNotification.language != null && (currentNotification.language == null || currentNotification.language.toLowerCase().contains("yokara".toLowerCase()))) {
                    if (Utils.isAppInstalled(context, "com.yokara.simple")) {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        ComponentName cn = new ComponentName("com.yokara.simple", "zalroria.ikara.ui.MainActivity");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, Utils.toJson(currentNotification));
                        sharingIntent.putExtra(Intent.EXTRA_TITLE, "duet");
                        sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not
                        // an Activity. The explicit component sends the recording as JSON, with
                        // the title extra "duet", to one activity in the external package.
                        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        sharingIntent.setComponent(cn);
                        context.startActivity(sharingIntent);
                    } else {
                        // When the external app is not installed, its store page is opened
                        // instead.
                        Utils.openLink(context, "market://details?id=com.yokara.simple");
                    }
                } else {
                    Intent intent = new Intent(context, AskDuetActivity.class);
                    Bundle bundle = new Bundle();
                    // AskDuetActivity receives the Recording itself as a Serializable under the
                    // key "recording".
                    bundle.putSerializable("recording", currentNotification);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }

            }
        });


        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matching recordingId with the player's current recording means it is already
                // loaded, so playback resumes in video mode when a mixed video URL exists and in
                // audio mode otherwise, and then the playback screen opens.
                if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null &&
                        MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(currentNotification.recordingId) == 0) {
                    if (currentNotification.mixedRecordingVideoUrl != null) {
                        MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                    } else {
                        MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                    }
                    MainActivity.ikaraPlayer.audioVideoPlayer.enabled = true;
                    Intent intent = new Intent(context, OnlineRecordingActivity.class);
                    context.startActivity(intent);
                } else {
                    // For any other recording the details are shown and the player status is set
                    // to ONPLAY.
                    MainActivity.instance.showRecordingDetails(currentNotification);
                    MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                }
            }
        });

        return vi;
    }
}
