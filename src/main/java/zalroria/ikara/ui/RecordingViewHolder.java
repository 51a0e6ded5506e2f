/*
 * Binds one recording row of a RecyclerView: thumbnail, owner and duet avatars, counts, and the
 * play, stop, privacy, friend and select controls. bind() works out the play state by comparing
 * the row's recordingId with MainActivity.ikaraPlayer.currentRecording and asking the shared
 * audioVideoPlayer whether video or audio is playing, taking video when mixedRecordingVideoUrl is
 * set. Button handlers act through the static MainActivity.instance and ikaraPlayer and then call
 * refreshViews so the rows rebind. setPrivacyLevel sends a signed request and, on an OK status,
 * flips privacyLevel on the matching entry of MyRecordingFragment.recordings. The select button
 * returns the recording as JSON to the RecordingsActivity given to setActivity.
 */
package zalroria.ikara.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.SetPrivacyLevelRecordingRequest;
import zalroria.ikara.serializable.SetPrivacyLevelRecordingResponse;

public class RecordingViewHolder extends RecyclerView.ViewHolder {

    TextView likeCount;
    TextView commentCount;
    TextView ownerName;
	ImageView thumbnail;
    ImageView friendButton;
	ProgressBar progressBar;
    ImageButton privacyButton;
    ImageButton playButton;
    ImageButton stopButton;
    Button selectButton;
    ImageView playingIcon;
    TextView duetOwnerName;
    TextView duetLabel;
    TextView viewCount;
    TextView songName;

    LinearLayout actionsLayout;
    ImageView ownerAvatar;
    ImageView duetAvatar;
    /**
     * Used for image loading, the confirmation dialog, string lookups and starting UserActivity.
     */
    private Context context;
    /**
     * Set through setActivity; the select button casts it to RecordingsActivity.
     */
    private Context activity;
    /**
     * Replaced on each bind; every click handler reads it at click time, so it acts on whatever
     * recording the row shows now.
     */
    private Recording recording;
    /**
     * Pauses video when the player's current recording has a mixed video URL and audio otherwise,
     * then shows loading and refreshes the views. Any exception, for instance from a null
     * currentRecording, ends the method silently before the views refresh.
     */
    static void stopPlayback(){
        try{
            if(MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl!=null) {
                if (MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying()) {
                    MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
                }
            }else{
                if (MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                    MainActivity.ikaraPlayer.audioVideoPlayer.pauseAudio();
                }
            }
            MainActivity.instance.showLoading();
            MainActivity.instance.refreshViews();
        }catch (Exception e){}
    }
    /**
     * If the bound recording is already the player's current one, it is resumed as video or audio,
     * and the player fragment (index 1) is shown if not on screen. Otherwise playRecording starts
     * it and the player status is set to "ONPLAY". Both paths stop playback first and refresh the
     * views at the end.
     */
    final void play() {
        MainActivity.instance.stopPlayback();
        if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId!=null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
            if (recording.mixedRecordingVideoUrl != null) {
                MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
            } else {
                MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
            }
            if(!MainActivity.isPlayerScreenShown) {
                MainActivity.instance.showFragment(1);
            }
        }else {
            MainActivity.instance.playRecording(recording);
            MainActivity.ikaraPlayer.audioVideoPlayer.status = "ONPLAY";
        }


        MainActivity.instance.refreshViews();
    }
    /**
     * Sends the whole recording with the cached device id; nothing changes locally until the
     * server answers.
     */
    protected final void setPrivacyLevel() {
        SetPrivacyLevelRecordingRequest setPrivacyLevelRecordingRequest = new SetPrivacyLevelRecordingRequest();
        setPrivacyLevelRecordingRequest.userId = Utils.getCachedDeviceId(this.context);
        setPrivacyLevelRecordingRequest.recording=recording;
        Call<SetPrivacyLevelRecordingResponse> groupCall = Server.api.setPrivacyLevelRecording(DigitalSignature2.sign(Utils.toJson(setPrivacyLevelRecordingRequest)));
        groupCall.enqueue(new Callback<SetPrivacyLevelRecordingResponse>() {
            @Override
            public void onResponse(Response<SetPrivacyLevelRecordingResponse> response) {
                // A missing body or any status other than "OK" leaves the stored privacy level as
                // it was.
                if (response.body() == null || !"OK".equals(response.body().status)) {
                    return;
                }
                // The entry is found with indexOf, which compares by Recording.equals; -1 means
                // the recording is not in that list and nothing is flipped.
                int index = MyRecordingFragment.recordings.indexOf(recording);
                if(index>=0){
                    Recording cRecording = MyRecordingFragment.recordings.get(index);
                    // The flip follows this row's current level: "PUBLIC" becomes "PRIVATE", and
                    // any other value becomes "PUBLIC".
                    if("PUBLIC".compareTo(recording.privacyLevel)==0){
                        cRecording.privacyLevel="PRIVATE";
                    }else{
                        cRecording.privacyLevel="PUBLIC";
                    }
                }

				// Rebinding the rows lets updatePrivacyButton reflect the new level.
				MainActivity.instance.refreshViews();


            }

            // A failed call changes nothing.
            @Override
            public void onFailure(Throwable t) {

            }
        });
    }
    /**
     * Views are looked up once per holder, and the listeners set here read the recording field
     * when clicked.
     */
    public RecordingViewHolder(final Context context,View view ){
        super(view);
        this.context = context;
        stopButton =(ImageButton) view.findViewById(R.id.stop_button);
        songName =(TextView) view.findViewById(R.id.song_name);
        playButton =(ImageButton) view.findViewById(R.id.play_button);
        playingIcon = (ImageView) view.findViewById(R.id.playing_icon);
        likeCount = (TextView) view.findViewById(R.id.like_count);
        commentCount = (TextView) view.findViewById(R.id.comment_count);
		ownerName = (TextView) view.findViewById(R.id.owner_name);
        duetOwnerName = (TextView) view.findViewById(R.id.duet_owner_name);
        duetLabel = (TextView) view.findViewById(R.id.duet_label);
        viewCount = (TextView) view.findViewById(R.id.view_count);
		friendButton=(ImageView) view.findViewById(R.id.add_friend_button);
		progressBar=(ProgressBar) view.findViewById(R.id.progress_bar);
		privacyButton=(ImageButton) view.findViewById(R.id.unlock_button);
        actionsLayout = (LinearLayout) view.findViewById(R.id.actions_layout);
        ownerAvatar = (ImageView) view.findViewById(R.id.user_avatar);
        duetAvatar = (ImageView) view.findViewById(R.id.duet_user_avatar);

        thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        // When the row layout has no select_button, the lookup yields null and the exception is
        // caught, so the other listeners are still set.
        try{
            selectButton =(Button) view.findViewById(R.id.select_button);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires setActivity to have been called with a RecordingsActivity.
                    RecordingsActivity recordingsActivity = (RecordingsActivity) activity;
                    Recording selectedRecording = recording;
                    Bundle bundle = new Bundle();
                    // The recording goes back as JSON under "selected_recording", with RESULT_OK,
                    // and the picker closes.
                    bundle.putString("selected_recording",Utils.toJson(selectedRecording));
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    recordingsActivity.setResult(Activity.RESULT_OK, intent);
                    recordingsActivity.finish();
                }
            });
        }catch (Exception ex){

        }
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                stopPlayback();

            }
        });
        friendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles friendStatus and the icon in memory only. bind() turns a null status
                // into "NOTFRIEND" so this comparison has a value.
                if(recording.owner.friendStatus.compareTo("NOTFRIEND")==0) {
                    recording.owner.friendStatus = "FRIEND";
                    friendButton.setBackgroundResource(R.drawable.ui_btn_user_added);
                    MainActivity.instance.refreshViews();
                }else{
                    recording.owner.friendStatus = "NOTFRIEND";
                    friendButton.setBackgroundResource(R.drawable.ui_btn_user_add);
                    MainActivity.instance.refreshViews();
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation with the global_makepublic message; only "yes" calls
                // setPrivacyLevel, and both buttons dismiss.
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.ui_dialog_buttons);
                TextView message =(TextView) dialog.findViewById(R.id.message);
                message.setText(context.getString(R.string.global_makepublic));
                Button yesBtn = (Button) dialog.findViewById(R.id.yes_btn);
                yesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        setPrivacyLevel();
                    }
                });
                Button noBtn = (Button) dialog.findViewById(R.id.no_btn);
                noBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        duetAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A duet partner without a userId gets the recording's ownerId before being passed
                // to UserActivity.
                if(recording.owner2.userId==null){
                    recording.owner2.userId=recording.ownerId;
                }
                Intent intent = new Intent(context, UserActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("user", recording.owner2);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });
        ownerAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Same fallback for the main owner.
				if(recording.owner.userId==null){
					recording.owner.userId=recording.ownerId;
				}
                Intent intent = new Intent(context, UserActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("user", recording.owner);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });

    }
    public final void setActivity(Context context){
        this.activity = context;
    }

    private void showPlayingState(){
        this.playButton.setVisibility(View.INVISIBLE);
        this.progressBar.setVisibility(View.INVISIBLE);
        this.stopButton.setVisibility(View.VISIBLE);
        this.playingIcon.setVisibility(View.VISIBLE);
    }
    /**
     * The play button comes back only when the progress bar is not visible, so a row that is still
     * loading keeps its spinner.
     */
    private void showIdleState(){
        if(progressBar.getVisibility()!=View.VISIBLE) {
            this.playButton.setVisibility(View.VISIBLE);
        }
        this.stopButton.setVisibility(View.GONE);
        this.playingIcon.setVisibility(View.GONE);
    }
    /**
     * The button shows only for a non-null "PRIVATE" level, and the owner avatar is disabled so it
     * no longer opens the profile.
     */
    public final void updatePrivacyButton(Recording recording) {
        if(recording.privacyLevel!=null&&"PRIVATE".compareTo(recording.privacyLevel)==0){
            privacyButton.setVisibility(View.VISIBLE);
        }else{
            privacyButton.setVisibility(View.GONE);
        }
		ownerAvatar.setEnabled(false);

    }
	/**
	 * The whole body runs in a try, so an exception stops binding partway and the remaining views
	 * keep what the reused holder showed before.
	 */
	public final void bind(Recording recording) {
        try {
            this.recording = recording;

            // Rows with a mixed video URL are checked against video playback and the others
            // against audio playback; either way the row shows as playing only when its id equals
            // the player's current recordingId.
            if (recording.mixedRecordingVideoUrl != null) {
                if (MainActivity.ikaraPlayer.audioVideoPlayer != null && MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying()) {
                    if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId!=null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
                        this.showPlayingState();
                    }else{
                        showIdleState();
                    }
                }else{
                    showIdleState();

                }

            } else {
                if (MainActivity.ikaraPlayer.audioVideoPlayer != null && MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                    if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId!=null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
                        this.showPlayingState();
                    }else{
                        this.showIdleState();
                    }
                }else{
                    this.showIdleState();

                }
            }
            // Clears a stale spinner. Example: row A is loading, then the user starts B; A's bar
            // is visible and the current id differs, so A shows the play button again.
            if (this.progressBar.getVisibility() == View.VISIBLE && MainActivity.ikaraPlayer.currentRecording != null && (MainActivity.ikaraPlayer.currentRecording.recordingId == null || MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) != 0)) {
                this.progressBar.setVisibility(View.INVISIBLE);
                this.playButton.setVisibility(View.VISIBLE);
            }
            // Thumbnail order: the recording's own image, then the song's thumbnail, then the
            // default album drawable.
            if (recording.thumbnailImageUrl != null) {
                Picasso.with(context).load(recording.thumbnailImageUrl).fit().centerCrop().placeholder(R.drawable.ui_img_default_album_140).into(thumbnail);
            }else if(recording.song.thumbnailUrl!=null){
                Picasso.with(context).load(recording.song.thumbnailUrl).fit().centerCrop().placeholder(R.drawable.ui_img_default_album_140).into(thumbnail);
            }else{
                Picasso.with(context).load(R.drawable.ui_img_default_album_140).fit().centerCrop().into(thumbnail);
            }
            this.songName.setText(recording.song.songName);
            if (recording.owner != null) {
                if (recording.owner.profileImageLink != null) {
                    Picasso.with(context).load(recording.owner.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.ui_img_avatar_default).into(ownerAvatar);
                }else{
                    // Without a profile image, the owner avatar falls back to the song thumbnail,
                    // cropped to a circle.
                    Picasso.with(context).load(recording.song.thumbnailUrl).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.ui_img_avatar_default).into(ownerAvatar);
                }
                if (recording.owner.name != null) {
                    this.ownerName.setText(recording.owner.name);
                }
                if(recording.owner.friendStatus==null){
                    recording.owner.friendStatus="NOTFRIEND";
                }
            }
            // Duet views appear only for performanceType "DUET"; if owner2 is null they stay
            // visible with what they showed before.
            if (recording.performanceType != null && "DUET".compareTo(recording.performanceType) == 0) {
                this.duetLabel.setVisibility(View.VISIBLE);
                this.duetOwnerName.setVisibility(View.VISIBLE);
                this.duetAvatar.setVisibility(View.VISIBLE);
                if (recording.owner2 != null) {
                    this.duetOwnerName.setText(recording.owner2.name);
                    if (recording.owner2.profileImageLink != null) {
                        Picasso.with(context).load(recording.owner2.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.ui_img_avatar_default).into(duetAvatar);
                    } else {
                        Picasso.with(context).load(recording.song.thumbnailUrl).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.ui_img_avatar_default).into(duetAvatar);
                    }
                }
            } else {
                this.duetLabel.setVisibility(View.GONE);
                this.duetOwnerName.setVisibility(View.GONE);
                this.duetAvatar.setVisibility(View.GONE);

            }

            // Null counts are set to 0 on the recording object itself, so the default persists,
            // and each count is formatted as a double by Utils.formatCompactNumber.
            if(recording.noLike==null){
                recording.noLike=0L;
            }

            this.likeCount.setText(Utils.formatCompactNumber((double) recording.noLike.longValue()));

            if(recording.viewCounter==null){
                recording.viewCounter=0L;
            }

            this.viewCount.setText(Utils.formatCompactNumber((double) recording.viewCounter.longValue()));

            if(recording.noComment==null){
                recording.noComment=0L;
            }

            this.commentCount.setText(Utils.formatCompactNumber((double) recording.noComment.longValue()));

            // score and scorePlus are also defaulted to 0 in place, though they are not displayed
            // here.
            if(recording.score==null){
                recording.score=0L;
            }

            if(recording.scorePlus==null){
                recording.scorePlus=0L;
            }


        }catch (Exception e){}

	}
}
