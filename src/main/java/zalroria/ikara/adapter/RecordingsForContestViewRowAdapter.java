/*
 * Fills a contest's recording list with two sections, the user's own recordings and all entries,
 * each preceded by a header row. setRecordingsResponse rebuilds the flat row list and records
 * which positions are headers. getItemViewType reads those positions so that getView inflates and
 * binds either a header layout or a recording row. In the user's own section, a leave-contest
 * button asks for confirmation in a dialog, sends a signed removal request through Server.api, and
 * then notifies a LeaveContestListener. Play and pause buttons in each row drive the shared player
 * held by MainActivity, and setContest must be called before a removal is confirmed because the
 * request reads the contest id.
 */
package zalroria.ikara.adapter;

import zalroria.ikara.common.AppConstants;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import java.util.TreeSet;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Contest;
import zalroria.ikara.serializable.GetRecordingsForContestResponse;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.RemoveRecordingFromContestRequest;
import zalroria.ikara.serializable.RemoveRecordingFromContestResponse;
import zalroria.ikara.ui.ContestRecordingsFragment;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.UserActivity;

public class RecordingsForContestViewRowAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, read string resources, build the confirmation dialog and start
     * activities.
     */
    Context context;
    /**
     * These two fields hold the buttons of the row most recently bound in getView. showPlayButton
     * and showPauseButton toggle these two fields, so each call acts on that row's controls.
     */
    ImageButton pauseButton;
    ImageButton playButton;

    /**
     * Kept beside the flat list because getView uses myRecordings.size() to tell which section a
     * position falls in. setRecordingsResponse replaces this default instance.
     */
    GetRecordingsForContestResponse recordingsResponse = new GetRecordingsForContestResponse();
    /**
     * Flat row list holding both header placeholders and real recordings in display order, so an
     * index here is an adapter position.
     */
    private ArrayList<Recording> recordings = new ArrayList<>();
    /**
     * Read only when a removal is confirmed, to get its contestId.
     */
    Contest contest;

    private LeaveContestListener leaveContestListener;

    public RecordingsForContestViewRowAdapter(Context context) {
        this.context = context;
    }

    private void addRecording(Recording item) {
        recordings.add(item);
    }

    /**
     * Adapter positions that hold header rows. It is cleared and refilled together with recordings
     * so that the two stay in step.
     */
    private TreeSet<Integer> headerPositions = new TreeSet<>();

    /**
     * Appends the placeholder and records its index, which after the add is size() - 1.
     */
    private void addHeader(Recording item) {
        recordings.add(item);
        headerPositions.add(recordings.size() - 1);
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts: recording rows are type 0 and header rows are type 1, matching the values
        // getItemViewType returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return headerPositions.contains(position) ? 1 : 0;
    }

    @Override
    public int getCount() {
        return recordings.size();
    }

    @Override
    public Object getItem(int position) {
        return recordings.get(position);
    }

    public final void setContest(Contest contest) {
        this.contest = contest;
    }

    /**
     * Rebuilds the rows in a fixed order: header, own recordings, header, all recordings. With
     * three own recordings and five entries, the header sits at 0, own rows at 1–3, the second
     * header at 4 and entries at 5–9. getView's rank arithmetic relies on this layout. Both lists
     * in the response must be non-null, or the loops throw.
     */
    public final void setRecordingsResponse(GetRecordingsForContestResponse data) {
        this.recordingsResponse = data;
        recordings.clear();
        headerPositions.clear();
        Recording header = new Recording();
        header.message = context.getResources().getString(R.string.contest_my_recordings);
        // A header placeholder carries its title in message. The note value marks it as a header,
        // but the view type itself comes from headerPositions.
        header.note = "HEADER";
        addHeader(header);
        for (Recording item : recordingsResponse.myRecordings) {
            addRecording(item);
        }
        header = new Recording();
        header.message = context.getResources().getString(R.string.contest_all_recordings);
        header.note = "HEADER";
        addHeader(header);
        for (Recording item : recordingsResponse.recordings) {
            addRecording(item);
        }
        // Makes the list query the counts and views again after the rebuild.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the lists are rebuilt.
        return position;
    }

    public final void setLeaveContestListener(LeaveContestListener listener) {
        leaveContestListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = convertView;
        int rowType = getItemViewType(position);

        // No recycled view was given, so the layout matching the row type is inflated.
        if (vi == null) {
            switch (rowType) {
                case 0:
                    vi = mInflater.inflate(R.layout.contest_recording_row, null);
                    break;
                case 1:
                    vi = mInflater.inflate(R.layout.list_header_row, null);
                    break;
            }
        } else {
            // Only recording rows contain this view, so it tells whether a recycled view fits the row type
            switch (rowType) {
                case 0:
                    ImageView test = (ImageView) vi.findViewById(R.id.thumbnail);
                    if (test == null) {
                        vi = mInflater.inflate(R.layout.contest_recording_row, null);
                    }
                    break;
                case 1:
                    test = (ImageView) vi.findViewById(R.id.thumbnail);
                    if (test != null) {
                        vi = mInflater.inflate(R.layout.list_header_row, null);
                    }
                    break;
            }
        }

        switch (rowType) {
            case 0:
                final Recording recording = recordings.get(position);
                ImageView imgAvatar = (ImageView) vi.findViewById(R.id.imgAvatar);
                // Tapping the avatar opens UserActivity and passes the owner object as the
                // serializable "user" extra.
                imgAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, UserActivity.class);

                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("user", recording.owner);
                        intent.putExtras(mBundle);
                        context.startActivity(intent);
                    }
                });

                TextView tvUsername = (TextView) vi.findViewById(R.id.tvUsername);

                TextView tvTimeAgo = (TextView) vi.findViewById(R.id.tvTimeAgo);

                TextView tvLyrics = (TextView) vi.findViewById(R.id.tvLyrics);

                ImageView imgSongAvatar = (ImageView) vi.findViewById(R.id.imgSongAvatar);

                TextView tvSongName = (TextView) vi.findViewById(R.id.tvSongName);

                TextView tvViewNo = (TextView) vi.findViewById(R.id.tvViewNo);
                TextView tvCommentNo = (TextView) vi.findViewById(R.id.tvCommentNo);
                TextView tvLikeNo = (TextView) vi.findViewById(R.id.tvLikeNo);

                TextView tvRank = (TextView) vi.findViewById(R.id.tvRank);
                // Made visible on every bind because the own-recordings branch below may have
                // hidden it on a recycled view.
                tvRank.setVisibility(View.VISIBLE);

                TextView tvLevelNo = (TextView) vi.findViewById(R.id.tvLevelNo);

                ImageView imgLevel = (ImageView) vi.findViewById(R.id.imgLevel);

                // The delete button is relabelled as a leave-contest button, and it only stays
                // visible in the own-recordings section.
                Button btnDelete = (Button) vi.findViewById(R.id.btnDelete);
                btnDelete.setText(context.getResources().getString(R.string.leave_contest));
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is sent until the user confirms in this title-less dialog built
                        // from the warning layout.
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.warning_dialog);
                        TextView tvHeading = (TextView) dialog.findViewById(R.id.tvHeading);
                        tvHeading.setText(context.getResources().getString(R.string.leave_contest));
                        TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
                        tvDescription.setText(context.getResources().getString(R.string.leave_contest_confirm));

                        Button btnDeleteRecording = (Button) dialog.findViewById(R.id.btnDeleteRecording);
                        btnDeleteRecording.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // The request carries the cached device id, the current user's
                                // Facebook id and password from MainActivity, the contest id and
                                // the recording id. It is serialized to JSON and signed before
                                // being passed to the API call.
                                RemoveRecordingFromContestRequest removeRecordingFromContestRequest = new RemoveRecordingFromContestRequest();

                                removeRecordingFromContestRequest.userId = Utils.getCachedDeviceId(context);
                                removeRecordingFromContestRequest.language = AppConstants.language;
                                removeRecordingFromContestRequest.platform = "ANDROID";
                                removeRecordingFromContestRequest.facebookId = MainActivity.currentUser.facebookId;
                                removeRecordingFromContestRequest.password = MainActivity.currentUser.password;
                                removeRecordingFromContestRequest.contestId = contest.contestId;
                                removeRecordingFromContestRequest.recordingId = recording.recordingId;

                                String jsonBody = Utils.toJson(removeRecordingFromContestRequest);

                                Call<RemoveRecordingFromContestResponse> removeCall = Server.api.removeRecordingFromContest(
                                        DigitalSignature.sign(jsonBody));

                                // enqueue runs the request asynchronously. The callback uses the
                                // recording captured for this row, even if the row view has since
                                // been rebound to another item.
                                removeCall.enqueue(new Callback<RemoveRecordingFromContestResponse>() {

                                    @Override
                                    public final void onResponse(Response<RemoveRecordingFromContestResponse> response) {
                                        RemoveRecordingFromContestResponse removeResponse = response.body();
                                        // A response without a body ends here, with no toast and
                                        // no list change.
                                        if (removeResponse == null) {
                                            return;
                                        }
                                        Utils.showToast(context, removeResponse.message);

                                        // This removes the recording from the fragment's cached
                                        // response, not from this adapter's rows. The adapter's
                                        // rows change only when setRecordingsResponse is called
                                        // again.
                                        ContestRecordingsFragment.cachedResponse.myRecordings.remove(recording);
                                        if (leaveContestListener != null){
                                            leaveContestListener.onRecordingRemoved();
                                        }
                                    }

                                    @Override
                                    public final void onFailure(Throwable t) {

                                    }
                                });
                            }
                        });

                        Button btnCancelFeedback = (Button) dialog.findViewById(R.id.btnCancelFeedback);
                        btnCancelFeedback.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                });

                // Positions from myRecordings.size() + 2 onward lie in the all-recordings section,
                // past two headers and the own recordings. With three own recordings, position 5
                // gets the first-place background, 6 the second, and 7 the third. Position 8 shows
                // "4" (8 − 3 − 1) on the plain background.
                if (position >= recordingsResponse.myRecordings.size() + 2) {
                    tvLevelNo.setVisibility(View.VISIBLE);
                    imgLevel.setVisibility(View.VISIBLE);
                    btnDelete.setVisibility(View.GONE);
                    // Cleared so that the top-three backgrounds show no number left over from a
                    // recycled row.
                    tvRank.setText("");
                    if (position == recordingsResponse.myRecordings.size() + 2) {
                        tvRank.setBackgroundResource(R.drawable.top1_bg);

                    } else if (position == recordingsResponse.myRecordings.size() + 3) {
                        tvRank.setBackgroundResource(R.drawable.top2_bg);
                    } else if (position == recordingsResponse.myRecordings.size() + 4) {
                        tvRank.setBackgroundResource(R.drawable.top3_bg);
                    } else {
                        tvRank.setText("" + (position - recordingsResponse.myRecordings.size() - 1));
                        tvRank.setBackgroundResource(R.drawable.top4_bg);
                    }
                } else {
                    // Own recordings hide the level widgets and show the leave button. They show
                    // the rank the server assigned, or no rank view when rank is null.
                    tvLevelNo.setVisibility(View.GONE);
                    imgLevel.setVisibility(View.GONE);
                    btnDelete.setVisibility(View.VISIBLE);
                    if (recording.rank != null) {
                        tvRank.setText("" + recording.rank);
                        tvRank.setBackgroundResource(R.drawable.top4_bg);
                    } else {
                        tvRank.setVisibility(View.GONE);
                    }
                }

                // Rebinding points the shared fields at this row's buttons before the listeners
                // and the state check below use them.
                pauseButton = (ImageButton) vi.findViewById(R.id.imagePauseButton);
                // Pauses whichever of video or audio the shared player is playing, then redraws
                // the list so every row recomputes its button state.
                pauseButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showPlayButton();
                        MainActivity.ikaraPlayer.updatePlayButton();
                        if (MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying())
                            MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
                        if (MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying())
                            MainActivity.ikaraPlayer.audioVideoPlayer.pauseAudio();
                        notifyDataSetChanged();
                    }
                });
                playButton = (ImageButton) vi.findViewById(R.id.imagePlayButton);
                playButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MainActivity.ikaraPlayer.updatePlayButton();
                        // If the tapped recording is already the player's current one, it resumes:
                        // video when the recording has a mixed video URL, audio otherwise, and
                        // then playback is shown. Any other recording is handed to
                        // MainActivity.playRecording, and the player status is set to "ONPLAY".
                        if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
                            showPauseButton();
                            notifyDataSetChanged();
                            if (recording.mixedRecordingVideoUrl != null) {
                                MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                            } else {
                                MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                            }
                            MainActivity.instance.showPlayback();
                        } else {
                            MainActivity.instance.playRecording(recording);
                            MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                        }
                    }
                });

                // Pause shows only when the shared player is playing this recording's media kind
                // and its current recording id equals this row's. Every other case shows play.
                if (recording.mixedRecordingVideoUrl != null) {
                    if (MainActivity.ikaraPlayer.audioVideoPlayer != null && MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying()) {
                        if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
                            showPauseButton();
                        } else {
                            showPlayButton();
                        }
                    } else {
                        showPlayButton();
                    }
                } else {
                    if (MainActivity.ikaraPlayer.audioVideoPlayer != null && MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                        if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
                            showPauseButton();
                        } else {
                            showPlayButton();
                        }
                    } else {
                        showPlayButton();
                    }
                }

                // Duets show both owners' names. "DUET" is on the left of compareTo, so a null
                // performanceType throws.
                if ("DUET".compareTo(recording.performanceType) == 0) {
                    tvUsername.setText(recording.owner.name + " + " + recording.owner2.name);
                } else {
                    tvUsername.setText(recording.owner.name);
                }

                // The owner's picture is cropped to a circle, with the default avatar shown while
                // it loads.
                Picasso.with(context).load(recording.owner.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.default_avatar).into(imgAvatar);

                // A null, empty or whitespace-only message falls back to the default recording
                // text.
                if (recording.message == null || recording.message.trim().equals("")) {
                    tvLyrics.setText(context.getResources().getString(R.string.message_recording_default));
                } else {
                    tvLyrics.setText(recording.message);
                }
                // score is unboxed, so it must be non-null. It is shown in compact number form.
                tvLevelNo.setText(Utils.formatCompactNumber((double) recording.score.longValue()));
                tvTimeAgo.setText(Utils.formatPrettyTime(recording.recordingTime));

                tvSongName.setText(recording.song.songName);

                // Thumbnail priority is the recording's own image, then the song's thumbnail, then
                // the bundled default picture.
                if (recording.thumbnailImageUrl != null) {
                    Picasso.with(context).load(recording.thumbnailImageUrl).fit().centerCrop().into(imgSongAvatar);
                } else if (recording.song.thumbnailUrl != null) {
                    Picasso.with(context).load(recording.song.thumbnailUrl).fit().centerCrop().into(imgSongAvatar);
                } else {
                    Picasso.with(context).load(R.drawable.default_picture).fit().centerCrop().into(imgSongAvatar);
                }
                // A null counter sets empty text, so a recycled row never keeps an old number.
                if (recording.viewCounter != null) {
                    tvViewNo.setText("" + recording.viewCounter);
                } else {
                    tvViewNo.setText("");
                }

                if (recording.noComment != null) {
                    tvCommentNo.setText("" + recording.noComment);
                } else {
                    tvCommentNo.setText("");
                }

                if (recording.noLike != null) {
                    tvLikeNo.setText("" + recording.noLike);
                } else {
                    tvLikeNo.setText("");
                }
                break;
            case 1:
                // Header rows only show the title stored in the placeholder's message.
                final Recording item = recordings.get(position);
                TextView header = (TextView) vi.findViewById(R.id.header);
                header.setText(item.message);
                break;
        }

        return vi;
    }

    /**
     * Toggles the buttons held in the pauseButton and playButton fields, which belong to the row
     * most recently bound.
     */
    final void showPauseButton() {
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    final void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Implemented by the hosting screen. It fires after a removal response with a body arrives and
     * the fragment's cached response has been updated.
     */
    public interface LeaveContestListener {
        void onRecordingRemoved();
    }
}
