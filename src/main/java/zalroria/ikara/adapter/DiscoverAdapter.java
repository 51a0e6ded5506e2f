/*
 * Binds a list of Recording objects to feed rows, each showing either a single owner or a duet
 * pair, the song thumbnail, counters and play/stop controls. setRecordings replaces the list and
 * triggers a redraw, after which the list view calls getCount and getView for each row. Play and
 * stop clicks drive the static playback objects on MainActivity and then call
 * notifyDataSetChanged, so every row is rebuilt and getView works out again from the live player
 * state which button to show. The btnPlay and btnStop fields are shared by all rows and are
 * overwritten by each getView call.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.AskDuetActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.UserActivity;

public class DiscoverAdapter extends BaseAdapter {


    /**
     * These fields, with btnStop below, hold the play and stop buttons of the row most recently
     * built by getView; showPlayButton and showStopButton change those buttons, not a row chosen
     * by position.
     */
    ImageButton btnPlay;

    ImageButton btnStop;

    /**
     * Starts empty so getCount returns 0 before setRecordings is called; setRecordings keeps the
     * caller's list object itself, so a null list would make getCount throw.
     */
    private ArrayList<Recording> recordings = new ArrayList<Recording>();

    private LayoutInflater inflater = null;

    private Context context;

    public DiscoverAdapter(Context context) {
        super();
        this.context = context;
        // The context must supply a LayoutInflater, and the play and stop handlers cast it to
        // MainActivity, so those clicks need the adapter to be built with a MainActivity.
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Replacing the list and notifying makes the list view call getCount and getView again for the
     * visible rows.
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
        // A position at or past the end is logged and answered with null instead of an exception;
        // a negative position still reaches ArrayList.get and throws.
        if (position < recordings.size()) {
            return recordings.get(position);
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position
                    + ") data.size() = " + recordings.size());
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself; an out-of-range position is logged and gets 0, the same
        // id as the first row.
        if (position < recordings.size()) {
            return position;
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position
                    + ") data.size() = " + recordings.size());
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Unlike getItem, this reads the list with no bounds check, so the position must be below
        // getCount.
        final Recording recording = recordings.get(position);
        // A new row is inflated on every call and convertView is not used, so each row gets its
        // own listeners bound to this recording.
        View vi = inflater.inflate(R.layout.discover_row, null);
        RelativeLayout lnNotDuet = (RelativeLayout) vi.findViewById(R.id.lnNotDuet);
        LinearLayout lnDuet = (LinearLayout) vi.findViewById(R.id.lnDuet);
        ImageView avatar = (ImageView) vi.findViewById(R.id.imgAvatar);
        // This avatar and the first duet avatar both open the owner's profile; the second duet
        // avatar opens owner2's.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("user", recording.owner);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });
        TextView plusTextView = (TextView) vi.findViewById(R.id.plus);
        TextView nameUser = (TextView) vi.findViewById(R.id.text_name);
        TextView timeAgo = (TextView) vi.findViewById(R.id.text_time_ago);
        ImageView avatar1 = (ImageView) vi.findViewById(R.id.image_avatar1);
        avatar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("user", recording.owner);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });
        TextView nameUser1 = (TextView) vi.findViewById(R.id.text_name1);
        ImageView avatar2 = (ImageView) vi.findViewById(R.id.image_avatar2);
        avatar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("user", recording.owner2);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });
        TextView nameUser2 = (TextView) vi.findViewById(R.id.text_name2);
        TextView message = (TextView) vi.findViewById(R.id.tvName);
        ImageView avatarSong = (ImageView) vi.findViewById(R.id.image_avatar_song1);
        TextView nameSong = (TextView) vi.findViewById(R.id.text_song_name);
        TextView tvViewNo = (TextView) vi.findViewById(R.id.tvViewNo);
        TextView tvCommentNo = (TextView) vi.findViewById(R.id.tvCommentNo);
        TextView tvLikeNo = (TextView) vi.findViewById(R.id.tvLikeNo);
        TextView timeAgoDuet = (TextView) vi.findViewById(R.id.text_time_ago1);
        Button btnDuet = (Button) vi.findViewById(R.id.btnDuet);
        // Hands the whole Recording to AskDuetActivity under the key recording; the button is only
        // made visible for ASK4DUET recordings further down.
        btnDuet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AskDuetActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("recording", recording);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });

        btnStop = (ImageButton) vi.findViewById(R.id.btnStop);
        // Pauses both the playback manager's player and the audio player if each reports playing,
        // then redraws every row so each one picks its button again from the paused state.
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayButton();
                ((MainActivity) context).showFragment(1);
                if (MainActivity.playbackManager.player.isPlaying()) {
                    MainActivity.playbackManager.player.pause();
                }
                if (MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                    MainActivity.ikaraPlayer.audioVideoPlayer.pauseAudio();
                }
                notifyDataSetChanged();
            }
        });

        btnPlay = (ImageButton) vi.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).showFragment(1);
                // If this row's recordingId equals the manager's current recording, playback
                // resumes on the media already loaded and the playback screen is shown; otherwise
                // the recording is passed to playRecording and the player status is set to ONPLAY.
                if (MainActivity.playbackManager.currentRecording != null && MainActivity.playbackManager.currentRecording.recordingId != null && MainActivity.playbackManager.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
                    showStopButton();
                    notifyDataSetChanged();
                    // A non-null mixedRecordingVideoUrl marks a video recording, so it resumes as
                    // video; otherwise it resumes as audio.
                    if (recording.mixedRecordingVideoUrl != null) {
                        MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                    } else {
                        MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                    }
                    ((MainActivity) context).showPlayback();
                } else {
                    MainActivity.playbackManager.playRecording(recording);
                    MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                }
            }
        });
        // A row shows stop only when the player for its kind is playing and the current
        // recordingId equals this row's. Example: an audio row with id a1 shows stop while the
        // audio player plays a1, and shows play if b2 is playing or nothing is.
        if (recording.mixedRecordingVideoUrl != null) {
            if (MainActivity.playbackManager.player != null && MainActivity.playbackManager.player.isPlaying()) {
                if (MainActivity.playbackManager.currentRecording != null && MainActivity.playbackManager.currentRecording.recordingId != null
                        && MainActivity.playbackManager.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
                    showStopButton();

                } else {
                    showPlayButton();
                }
            } else {
                showPlayButton();
            }

        } else {
            // Audio recordings check the audio player instead of the playback manager's player,
            // which is what the video branch checks.
            if (MainActivity.ikaraPlayer.audioVideoPlayer != null && MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                if (MainActivity.playbackManager.currentRecording != null && MainActivity.playbackManager.currentRecording.recordingId != null
                        && MainActivity.playbackManager.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
                    showStopButton();

                } else {
                    showPlayButton();
                }
            } else {
                showPlayButton();
            }
        }

        // compareTo is called on the literal, so a null performanceType throws
        // NullPointerException rather than reaching the else branch.
        if ("ASK4DUET".compareTo(recording.performanceType) == 0) {
            btnDuet.setVisibility(View.VISIBLE);
        } else {
            btnDuet.setVisibility(View.GONE);
        }
        // DUET switches to the two-avatar layout and fills the second performer from owner2, which
        // must be non-null here; other types leave these views with the visibility they were
        // inflated with.
        if ("DUET".compareTo(recording.performanceType) == 0) {
            lnDuet.setVisibility(View.VISIBLE);
            lnNotDuet.setVisibility(View.GONE);
            timeAgoDuet.setVisibility(View.VISIBLE);
            plusTextView.setVisibility(View.VISIBLE);

            nameUser2.setText(recording.owner2.name);
            Picasso.with(context).load(recording.owner2.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop()
                    .placeholder(R.drawable.default_avatar).into(avatar2);

            timeAgoDuet.setText(Utils.formatPrettyTime(recording.recordingTime));
        }

        // Both avatar views get the owner's picture, so whichever layout is visible is filled.
        Picasso.with(context).load(recording.owner.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop()
                .placeholder(R.drawable.default_avatar).into(avatar);
        Picasso.with(context).load(recording.owner.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop()
                .placeholder(R.drawable.default_avatar).into(avatar1);

        nameUser.setText(recording.owner.name);
        nameUser1.setText(recording.owner.name);
        // A null, empty or whitespace-only message falls back to the default message string.
        if (recording.message != null && !recording.message.trim().equals("")) {
            message.setText(recording.message);
        } else {
            message.setText(context.getResources().getString(R.string.message_recording_default));
        }
        timeAgo.setText(Utils.formatPrettyTime(recording.recordingTime));
        nameSong.setText(recording.song.songName);
        // The thumbnail falls back from the recording's own image, to the song's thumbnail, to a
        // bundled default picture.
        if (recording.thumbnailImageUrl != null) {
            Picasso.with(context).load(recording.thumbnailImageUrl).fit().centerCrop().into(avatarSong);
        } else {
            if (recording.song.thumbnailUrl != null) {
                Picasso.with(context).load(recording.song.thumbnailUrl).fit().centerCrop().into(avatarSong);
            } else {
                Picasso.with(context).load(R.drawable.default_picture).fit().centerCrop().into(avatarSong);
            }
        }
        // Each null counter leaves its text as inflated from the layout.
        if (recording.viewCounter != null) {
            tvViewNo.setText(recording.viewCounter + "");
        }
        if (recording.noComment != null) {
            tvCommentNo.setText(recording.noComment + "");
        }
        if (recording.noLike != null) {
            tvLikeNo.setText(recording.noLike + "");
        }

        return vi;
    }

    final void showStopButton() {
        // INVISIBLE, unlike GONE, keeps the hidden button's space in the layout, so switching
        // between play and stop does not shift the row.
        btnPlay.setVisibility(View.INVISIBLE);
        btnStop.setVisibility(View.VISIBLE);
    }

    final void showPlayButton() {
        btnPlay.setVisibility(View.VISIBLE);
        btnStop.setVisibility(View.INVISIBLE);
    }

}
