/*
 * Lists the recordings offered for one contest and lets the user add each one to the contest, take
 * it out, or play and stop it in the shared player. A recording's contestStatus sets both its
 * button label and its click action: "ADDED" leads to a confirmation dialog and a remove request,
 * and any other value leads to an immediate add request. Both requests are built from the current
 * user and the contest, serialized to JSON, signed and sent asynchronously through Server.api. A
 * non-empty response updates the shared list ContestRecordingsFragment.cachedResponse.myRecordings
 * and closes a hosting RecordingsForContestActivity. Play and stop state is read from and written
 * to MainActivity.ikaraPlayer.
 */
package zalroria.ikara.adapter;

import zalroria.ikara.R;
import zalroria.ikara.common.AppConstants;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.AddRecordingToContestRequest;
import zalroria.ikara.serializable.AddRecordingToContestResponse;
import zalroria.ikara.serializable.Contest;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.RemoveRecordingFromContestRequest;
import zalroria.ikara.serializable.RemoveRecordingFromContestResponse;
import zalroria.ikara.ui.ContestRecordingsFragment;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.RecordingsForContestActivity;
import zalroria.ikara.ui.UserActivity;

public class SelectRecordingForContestViewRowAdapter extends BaseAdapter
{

    private Context context;
    /**
     * Supplies the contest id for every add or remove request sent from a row.
     */
    private Contest contest;
    /**
     * Starts empty, so getCount returns 0 until setRecordings is called.
     */
    private ArrayList<Recording> recordings = new ArrayList<>();
    private LayoutInflater inflater = null;
    /**
     * Reassigned on each getView call, so these two fields hold the buttons of the row built last;
     * showPlayButton and showStopButton act on them.
     */
    ImageButton playButton;
    ImageButton stopButton;

    public
    SelectRecordingForContestViewRowAdapter(Context context, Contest contest)
    {
        this.context = context;
        this.contest = contest;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list by reference and asks the list view to redraw, which rebuilds every
     * visible row.
     */
    final public void setRecordings(ArrayList<Recording> data)
    {
        this.recordings = data;
        notifyDataSetChanged();
    }

    public int
    getCount()
    {
        return recordings.size();
    }

    public Object
    getItem(int position)
    {
        // Returns null and logs for a position at or past the end of the list.
        Object item = null;
        if (position < this.recordings.size())
        {
            item = this.recordings.get(position);
        }
        else
        {
            Log.e("UNKNOWN ERROR",
                    "SearchViewRowAdapter.getItem(position=" + position
                            + ") data.size() = " + this.recordings.size());
        }

        return item;
    }

    public long
    getItemId(int position)
    {
        long item_id = 0;
        if (position < this.recordings.size())
        {
            // Ids equal positions, so they follow the row and not the recording.
            item_id = position;
        }
        else
        {
            Log.e("UNKNOWN ERROR",
                    "SearchViewRowAdapter.getItemId(position=" + position
                            + ") data.size() = " + this.recordings.size());
        }
        return item_id;
    }

    public View
    getView(final int position, View convertView, ViewGroup parent)
    {

        final Recording recording;
        // This method does no bounds check, so a position outside the list throws
        // IndexOutOfBoundsException.
        recording = recordings.get(position);

        // A new row is inflated on every call and convertView is ignored, so the label, counters
        // and button state are all recomputed from current data.
        View vi = inflater.inflate(R.layout.select_contest_recording_row, null);

        ImageView icon_news = (ImageView) vi.findViewById(R.id.imgAvatar);

        // Tapping the avatar opens the owner's profile, passing the owner object under the "user"
        // key.
        icon_news.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                Intent intent = new Intent(context, UserActivity.class);

                Bundle b = new Bundle();
                b.putSerializable("user", recording.owner);
                intent.putExtras(b);

                context.startActivity(intent);

            }
        });

        TextView tvUserName = (TextView) vi.findViewById(R.id.tvUsername);

        TextView createdAt = (TextView) vi.findViewById(R.id.timeAgo);

        TextView message = (TextView) vi.findViewById(R.id.message);

        ImageView songIcon = (ImageView) vi.findViewById(R.id.imgSongAvatar);
        TextView songName = (TextView) vi.findViewById(R.id.tvSongName);
        TextView tvViewNo = (TextView) vi.findViewById(R.id.tvViewNo);
        TextView tvCommentNo = (TextView) vi.findViewById(R.id.tvCommentNo);
        TextView tvLikeNo = (TextView) vi.findViewById(R.id.tvLikeNo);

        Button submitToContest = (Button) vi.findViewById(R.id.submitToContestButton);

        // Check contest status
        if (submitToContest != null)
        {
            // contestStatus must be non-null here. "ADDED" means the recording is already entered,
            // so the button offers to leave the contest.
            if (recording.contestStatus.equals("ADDED"))
            {
                submitToContest.setText(context.getResources().getString(R.string.leave_contest));
            }
            else
            {
                submitToContest.setText(context.getResources().getString(R.string.submit_to_contest));
            }
        }

        submitToContest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaving asks for confirmation first; adding is sent straight away without a
                // dialog.
                if (recording.contestStatus.equals("ADDED"))
                {
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.warning_dialog);

                    TextView title = (TextView) dialog.findViewById(R.id.tvHeading);
                    title.setText(context.getResources().getString(R.string.leave_contest));

                    TextView description = (TextView) dialog.findViewById(R.id.warning_dialog_textView);
                    description.setText(context.getResources().getString(R.string.leave_contest_confirm));

                    Button btnPositive = (Button) dialog.findViewById(R.id.warning_dialog_yes_button);
                    btnPositive.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The dialog closes before the request is sent, so nothing more is
                            // shown until the response toast.
                            dialog.dismiss();

                            RemoveRecordingFromContestRequest removeRecordingFromContestRequest = new RemoveRecordingFromContestRequest();
                            // The request carries the cached device id, the app language, the
                            // fixed platform string and the current user's Facebook id and
                            // password. MainActivity.currentUser must therefore be set before this
                            // runs.
                            removeRecordingFromContestRequest.userId = Utils.getCachedDeviceId(context);
                            removeRecordingFromContestRequest.language = AppConstants.language;
                            removeRecordingFromContestRequest.platform = "ANDROID";
                            removeRecordingFromContestRequest.facebookId = MainActivity.currentUser.facebookId;
                            removeRecordingFromContestRequest.password = MainActivity.currentUser.password;
                            removeRecordingFromContestRequest.contestId = contest.contestId;
                            removeRecordingFromContestRequest.recordingId = recording.recordingId;

                            // The request object is turned into JSON and signed, and only the
                            // signed form is passed to the API call.
                            Call<RemoveRecordingFromContestResponse> call = Server.api
                                    .removeRecordingFromContest(DigitalSignature.sign(Utils.toJson(removeRecordingFromContestRequest)));
                            call.enqueue(new Callback<RemoveRecordingFromContestResponse>()
                            {
                                @Override
                                public void onResponse(Response<RemoveRecordingFromContestResponse> response)
                                {
                                    // An empty body ends the callback silently: no toast, no cache
                                    // change, and the screen stays open.
                                    if (response.body() == null)
                                    {
                                        return;
                                    }
                                    Utils.showToast(context, response.body().message);

                                    // Keeps the shared cache of the user's contest recordings in
                                    // step with the server without a reload.
                                    ContestRecordingsFragment.cachedResponse.myRecordings.remove(recording);

                                    // The screen is closed only when this adapter runs inside
                                    // RecordingsForContestActivity; in any other context the list
                                    // stays as it is.
                                    if (context instanceof RecordingsForContestActivity)
                                    {
                                        ((RecordingsForContestActivity) context).finish();
                                    }
                                }

                                // On failure the error is shown and the cache is unchanged.
                                @Override
                                public void onFailure(Throwable t)
                                {
                                    Utils.showToast(context, t.toString());
                                }
                            });
                        }
                    });

                    Button btnNegative = (Button) dialog.findViewById(R.id.warning_dialog_no_button);
                    btnNegative.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                else
                {
                    // Same fields and signing as the remove request, but sent without
                    // confirmation.
                    AddRecordingToContestRequest addRecordingToContestRequest = new AddRecordingToContestRequest();
                    addRecordingToContestRequest.userId = Utils.getCachedDeviceId(context);
                    addRecordingToContestRequest.language = AppConstants.language;
                    addRecordingToContestRequest.platform = "ANDROID";
                    addRecordingToContestRequest.facebookId = MainActivity.currentUser.facebookId;
                    addRecordingToContestRequest.password = MainActivity.currentUser.password;
                    addRecordingToContestRequest.contestId = contest.contestId;
                    addRecordingToContestRequest.recordingId = recording.recordingId;

                    Call<AddRecordingToContestResponse> call = Server.api
                            .addRecordingToContest(DigitalSignature.sign(Utils.toJson(addRecordingToContestRequest)));
                    call.enqueue(new Callback<AddRecordingToContestResponse>()
                    {
                        @Override
                        public void onResponse(Response<AddRecordingToContestResponse> response)
                        {
                            // As with removal, an empty body leaves the cache and the screen
                            // untouched.
                            if (response.body() == null)
                            {
                                return;
                            }
                            Utils.showToast( context, response.body().message);
                            // On success the recording is appended to the shared cache; this code
                            // does not check whether it is already there.
                            ContestRecordingsFragment.cachedResponse.myRecordings.add( recording);

                            if (context instanceof RecordingsForContestActivity)
                            {
                                ((RecordingsForContestActivity) context).finish();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t)
                        {
                            // A failure only shows the throwable's text; the cache is not touched.
                            Utils.showToast( context, t.toString());
                        }
                    });
                }
            }
        });

        // --------- Play/Stop -----------------------

        stopButton = (ImageButton) vi.findViewById(R.id.stopButton);
        // Stop switches the held buttons back to play and refreshes the player's own button. It
        // then stops whichever of video or audio is playing and redraws, so every row recomputes
        // its buttons from player state.
        stopButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showPlayButton();

                MainActivity.ikaraPlayer.updatePlayButton();

                if (MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying())
                {
                    MainActivity.ikaraPlayer.audioVideoPlayer.stopVideo();
                }
                if (MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying())
                {
                    MainActivity.ikaraPlayer.audioVideoPlayer.stopAudio();
                }

                notifyDataSetChanged();
            }
        });

        playButton = (ImageButton) vi.findViewById(R.id.imagePlayButton);
        playButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // If the player already holds this recording, matched by recordingId with
                // compareTo returning 0, playback resumes in place and fragment 1 is shown. It
                // resumes as video when the recording has a mixed video URL and as audio
                // otherwise. Any other recording is handed to MainActivity.playRecording, and the
                // player status is set to ONPLAY.
                MainActivity.ikaraPlayer.updatePlayButton();

                if (MainActivity.ikaraPlayer.currentRecording != null
                        && MainActivity.ikaraPlayer.currentRecording.recordingId != null
                        && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0
                        )
                {
                    showStopButton();
                    notifyDataSetChanged();

                    if (recording.mixedRecordingVideoUrl != null)
                    {
                        MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                    }
                    else
                    {
                        MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                    }

                    MainActivity.instance.showFragment(1);
                }
                else
                {
                    MainActivity.instance.playRecording(recording);
                    MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                }
            }

        });

        // Stop is shown only when the player is playing this row's media type and its current
        // recording has this row's id. Example: for a video recording with id X while the player
        // plays audio for X, the row shows play, because video rows check only isVideoPlaying.
        if (recording.mixedRecordingVideoUrl != null)
        {
            // A null audioVideoPlayer counts as not playing, so the row shows play.
            if (MainActivity.ikaraPlayer.audioVideoPlayer != null
                    && MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying()
                    )
            {
                if (MainActivity.ikaraPlayer.currentRecording != null
                        && MainActivity.ikaraPlayer.currentRecording.recordingId != null
                        && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0
                        )
                {
                    showStopButton();
                }
                else
                {
                    showPlayButton();
                }
            }
            else
            {
                showPlayButton();
            }
        }
        else
        {
            if (MainActivity.ikaraPlayer.audioVideoPlayer != null
                    && MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying())
            {

                if (MainActivity.ikaraPlayer.currentRecording != null
                        && MainActivity.ikaraPlayer.currentRecording.recordingId != null
                        && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0
                        )
                {
                    showStopButton();
                }
                else
                {
                    showPlayButton();
                }
            }
            else
            {
                showPlayButton();
            }
        }

        // --------- End Play/Stop -------------------

        // Owner, plus the second singer for duets
        if (recording.performanceType != null
                && "DUET".compareTo(recording.performanceType) == 0)
        {
            // Duets show both names, so owners "A" and "B" display as "A + B". owner2 must be set
            // whenever performanceType is DUET.
            tvUserName.setText(recording.owner.name + " + " + recording.owner2.name);
        }
        else
        {
            tvUserName.setText(recording.owner.name);
        }

        // The avatar is cropped to a circle, with the default avatar shown until it loads.
        Picasso.with(context).load(recording.owner.profileImageLink).transform(new CropCircleTransformation())
                .fit().centerCrop().placeholder(R.drawable.default_avatar).into(icon_news);

        // A null or whitespace-only message falls back to the default recording message string.
        if (recording.message != null && !recording.message.trim().equals(""))
        {
            message.setText(recording.message);
        }
        else
        {
            message.setText(context.getResources().getString(R.string.message_recording_default));
        }

        // Pretty time
        createdAt.setText(Utils.formatPrettyTime(recording.recordingTime));

        // Set image and song name
        songName.setText(recording.song.songName);
        // Thumbnail priority is the recording's own image, then the song's thumbnail, then the
        // bundled default picture.
        if (recording.thumbnailImageUrl != null)
        {
            Picasso.with(context).load(recording.thumbnailImageUrl)
                    .fit().centerCrop().into(songIcon);
        }
        else if (recording.song.thumbnailUrl != null)
        {
            Picasso.with(context).load(recording.song.thumbnailUrl)
                    .fit().centerCrop().into(songIcon);
        }
        else
        {
            Picasso.with(context).load(R.drawable.default_picture)
                    .fit().centerCrop().into(songIcon);
        }

        // Each counter is written only when present; otherwise the freshly inflated row keeps the
        // layout's default text.
        if (recording.viewCounter != null)
        {
            tvViewNo.setText("" + recording.viewCounter);
        }
        if (recording.noComment != null)
        {
            tvCommentNo.setText("" + recording.noComment);
        }
        if (recording.noLike != null)
        {
            tvLikeNo.setText("" + recording.noLike);
        }

        return vi;
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden button's space, so the row layout does not shift
     * when play and stop swap.
     */
    final void
    showStopButton()
    {
        playButton.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.VISIBLE);
    }

    final void
    showPlayButton()
    {
        // The reverse of showStopButton, applied to the same two held buttons.
        playButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
    }

}
