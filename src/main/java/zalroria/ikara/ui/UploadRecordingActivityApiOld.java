/*
 * Shows upload progress for a recording and, once the server reports it ready, plays the result on
 * the same screen. onCreate picks one of two paths from recording.status. For status 1 or 2 it
 * starts UploadOldService, and pollRunnable reads the static upload fields on MainActivity every
 * 100 ms. For any other status it sends a signed updateRecording request itself, then watches the
 * recording's "process" node in Firebase Realtime Database until that node reads "MIXED". Both
 * paths end by hiding the progress bar, showing the play, share and close buttons, clearing
 * isUploading, and loading the video or audio into the shared player held by MainActivity.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import zalroria.ikara.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.UUID;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import retrofit2.Response;

import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.GetRecordingResponse;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.StatusUploadRecording;
import zalroria.ikara.serializable.UpdateRecordingRequest;
import zalroria.ikara.serializable.UpdateRecordingResponse;

/**
 * Implements View.OnClickListener only for the share and close buttons. The back, header close and
 * play buttons use their own anonymous listeners.
 */
public class UploadRecordingActivityApiOld extends AppCompatActivity implements View.OnClickListener {

    /**
     * Working copy of the recording. pollRunnable replaces it with
     * MainActivity.uploadingRecording, and the getRecording response then overwrites its _id and
     * media URLs, so later share, seek and playback read the server's values.
     */
    Recording recording;

    /**
     * Read from the same "recording" extra as recording but never reassigned here. The Close
     * button passes it to showRecordingDetails.
     */
    Recording originalRecording;
    RelativeLayout videoContainer;

    RelativeLayout duetContainer;
    ImageView thumbnailView;
    Button playButton;
    TextView currentTimeView;
    TextView durationView;
    SeekBar seekBar;
    TextView statusText;
    Button shareButton;
    Button closeButton;
    /**
     * True from the start of either upload path until that path ends. While it is true,
     * exitActivity asks before leaving and onDestroy calls cancelUpload. The "ERROR" branch in
     * pollRunnable leaves it true.
     */
    boolean isUploading;
    ProgressBar progressBar;
    VideoDuetPlayer duetPlayer;

    /**
     * Created during field initialization, so it posts pollRunnable to the thread that builds the
     * activity. That is the main thread, where views may be touched.
     */
    final Handler handler = new Handler();
    /**
     * Set only on the direct-update path, after the Firebase write completes. onDestroy uses both
     * fields to detach the listener.
     */
    DatabaseReference processRef;
    ValueEventListener processListener;
    /**
     * Set in onDestroy and checked in the Firebase completion callback. That callback can arrive
     * after the activity is gone, and the check keeps a listener from being attached to a
     * destroyed screen.
     */
    boolean destroyed;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Stops further polling ticks, so pollRunnable does not keep updating the views of a
        // destroyed activity.
        handler.removeCallbacks(pollRunnable);
        if (processListener != null) {
            processRef.removeEventListener(processListener);
        }
        // Leaving while still uploading cancels the upload through MainActivity. This includes
        // leaving through the leave dialog's Yes button, which keeps isUploading true.
        if (isUploading == true) {
            MainActivity.instance.cancelUpload();
        }
        // The player is shared through MainActivity. Clearing its listener keeps its progress and
        // size callbacks from reaching this activity's views after destruction.
        MainActivity.ikaraPlayer.audioVideoPlayer.setListener((AudioVideoPlayer.OnlineListener) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView((R.layout.activity_upload_local));
        // Keeps the display on while this window is shown, so screen timeout does not interrupt a
        // long upload or playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Both fields come from the same serializable extra. Only recording is modified later.
            recording = (Recording) extras.getSerializable("recording");
            originalRecording = (Recording) extras.getSerializable("recording");

        }

        // Cleared before polling starts, so an "ERROR", a failure or a finish left over from an
        // earlier upload is not read by pollRunnable as this upload's result.
        MainActivity.uploadStatus = null;
        MainActivity.uploadFailed = false;
        MainActivity.uploadFinished = false;
        TextView songNameTextView = (TextView) findViewById(R.id.SongNameTextView);
        songNameTextView.setText(recording.song.songName);

        final Activity activity = this;
        RelativeLayout backButton = (RelativeLayout) findViewById(R.id.BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });

        Button closeButtonHeader = (Button) findViewById(R.id.TopCloseButton);
        closeButtonHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });

        thumbnailView = (ImageView) findViewById(R.id.ImageViewPlaceHolder);
        duetContainer = (RelativeLayout) findViewById(R.id.RelativeLayoutContainerDuetPlayer);
        duetPlayer = (VideoDuetPlayer) findViewById(R.id.ViewDuetPlayer);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        videoContainer = (RelativeLayout) findViewById(R.id.VideoViewContainer);
        playButton = (Button) findViewById(R.id.PlayButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops whatever MainActivity is playing before toggling. The duet view is loaded
                // on the first press, while its state is "ONSTOP", and after that each press
                // switches it between pause and play.
                MainActivity.instance.stopPlayback();
                if (duetPlayer.playState.compareTo("ONSTOP") == 0) {
                    duetPlayer.loadVideo(recording.subVideoUrl);
                } else {
                    if (duetPlayer.isPlaying() == true) {
                        duetPlayer.pause();
                    } else {
                        duetPlayer.play();
                    }
                }

                // A mixed video URL selects the shared player's video controls; without one the
                // recording is treated as audio. In both branches the icon is set alongside the
                // state change: uplay when pausing and upause when starting.
                if (recording.mixedRecordingVideoUrl != null) {
                    if (MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying() == true) {
                        playButton.setBackgroundResource(R.drawable.uplay);
                        MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
                        MainActivity.instance.showLoading();
                    } else {

                        playButton.setBackgroundResource(R.drawable.upause);
                        // A stopped video has to be loaded again from its URL, while a paused one
                        // is resumed with playVideo.
                        if (MainActivity.ikaraPlayer.audioVideoPlayer.status.compareTo("ONSTOP") == 0) {
                            MainActivity.ikaraPlayer.audioVideoPlayer.loadVideo(recording.mixedRecordingVideoUrl);
                        } else {
                            MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                        }
                        MainActivity.instance.showPlayback();
                    }
                } else {
                    if (MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying() == true) {
                        MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
                        playButton.setBackgroundResource(R.drawable.uplay);
                        MainActivity.ikaraPlayer.audioVideoPlayer.pauseAudio();
                        MainActivity.instance.showLoading();
                    } else {
                        MainActivity.instance.showPlayback();
                        playButton.setBackgroundResource(R.drawable.upause);
                        MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                    }
                }
                MainActivity.ikaraPlayer.updatePlayButton();
            }
        });
        currentTimeView = (TextView) findViewById(R.id.CurrentTimeLabel);
        durationView = (TextView) findViewById(R.id.TotalTimeLabel);

        seekBar = (SeekBar) findViewById(R.id.SeekBar);
        // On API 23 and later the seek bar gets negative margins. This pulls it outward by 17 dp
        // on each side and up by 10 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(Utils.dpToPx(this, -17), Utils.dpToPx(this, -10), Utils.dpToPx(this, -17), 0);
            seekBar.setLayoutParams(lp);
        }

        statusText = (TextView) findViewById(R.id.StatusTextView);

        shareButton = (Button) findViewById(R.id.ShowRecordingButton);
        shareButton.setOnClickListener(this);

        closeButton = (Button) findViewById(R.id.CloseButton);
        closeButton.setOnClickListener(this);

        // Replaces any listener on the shared player with one bound to this screen's views.
        // onDestroy sets it back to null.
        MainActivity.ikaraPlayer.audioVideoPlayer.setListener(new AudioVideoPlayer.OnlineListener() {
            // The last size reported by onVideoSizeChanged. The posted Runnable reads these fields
            // when it runs, not the values they held at posting time.
            int videoWidth, videoHeight;

            // Called during playback with times in milliseconds, and it sets the pause icon on
            // every call. The seek bar uses milliseconds as its units, so setMax(duration) and
            // setProgress(currentDuration) map directly onto the player's position.
            @Override
            public void onProgress(int duration, int currentDuration) {
                playButton.setBackgroundResource(R.drawable.upause);
                String durationTime = Utils.formatMillis(duration);
                String currentTime = Utils.formatMillis(currentDuration);
                currentTimeView.setText(currentTime);
                durationView.setText(durationTime);
                seekBar.setProgress(currentDuration);
                seekBar.setMax(duration);
            }

            @Override
            public void onVideoSizeChanged(int w, int h) {
                Log.d("ABCD", "updateSizeVideo UploadRecordingActivityApiOld");
                videoWidth = w;
                videoHeight = h;
                if (recording.mixedRecordingVideoUrl != null) {
                    // Sizing runs later on the UI thread through the container's queue, using the
                    // container's width and height at that moment.
                    videoContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            int rotate = 0;
                            // Landscape video keeps rotate at 0, while portrait or square video
                            // gets 90. The only effect of 90 is that the container width becomes
                            // MATCH_PARENT below.
                            if (videoWidth > videoHeight) {
                                rotate = 0;
                            } else {
                                rotate = 90;
                            }
                            // Fits the video inside the container and keeps its aspect ratio,
                            // using integer division. Example: a 1080x700 container and a
                            // 1920x1080 video give a height of 1080*1080/1920 = 607, which fits.
                            // With a container 500 high, the height is capped at 500 and the width
                            // becomes 500*1920/1080 = 888.
                            int realWidth = videoContainer.getWidth();
                            int realHeight = realWidth * videoHeight / videoWidth;
                            if (realHeight > videoContainer.getHeight()) {
                                realHeight = videoContainer.getHeight();
                                realWidth = realHeight * videoWidth / videoHeight;
                            }
                            // The fitted size is stored on the recording itself, in widthVideo and
                            // heighVideo.
                            recording.widthVideo = realWidth;
                            recording.heighVideo = realHeight;

                            if (rotate == 90) {
                                videoContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, realHeight));
                            } else {
                                videoContainer.setLayoutParams(new LinearLayout.LayoutParams(realWidth, realHeight));
                            }

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(realWidth, realHeight);
                            // A View can have only one parent, and addView throws if it already
                            // has one. So the shared video view is first detached from wherever it
                            // was shown before.
                            if (MainActivity.ikaraPlayer.audioVideoPlayer.videoView != null) {
                                ViewGroup parent = (ViewGroup) MainActivity.ikaraPlayer.audioVideoPlayer.videoView.getParent();
                                if (parent != null) {
                                    parent.removeView(MainActivity.ikaraPlayer.audioVideoPlayer.videoView);
                                }
                            }
                            // Everything already in the duet container is removed, so the shared
                            // video view becomes its only child.
                            if (duetContainer.getChildCount() > 0) {
                                duetContainer.removeAllViews();
                            }
                            duetContainer.addView(MainActivity.ikaraPlayer.audioVideoPlayer.videoView);
                            MainActivity.ikaraPlayer.audioVideoPlayer.videoView.setLayoutParams(layoutParams);
                            // The surface buffer is fixed at the screen size in pixels, while the
                            // view itself is laid out at the fitted size.
                            MainActivity.ikaraPlayer.audioVideoPlayer.videoView.getHolder().setFixedSize(Utils.getScreenSize(activity).x, Utils.getScreenSize(activity).y);

                        }
                    });
                }

            }

            // When playback ends, the bar returns to zero, the icon returns to play, and a playing
            // duet video is stopped along with the main player.
            @Override
            public void onStopped() {
                seekBar.setProgress(0);
                playButton.setBackgroundResource(R.drawable.uplay);
                if (duetPlayer.isPlaying() == true) {
                    duetPlayer.stop();
                }
            }

            @Override
            public void onError2() {

            }

            @Override
            public void onStarted() {

                // Playback has started, so any remaining upload status message is hidden.
                statusText.setVisibility(View.GONE);
                playButton.setBackgroundResource(R.drawable.upause);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the latest progress, whether it came from a user drag or from setProgress
            // calls in onProgress. It is applied only when the finger lifts, so dragging does not
            // issue a seek for every move.
            int currentProgress;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Each player is seeked only where it applies. The duet video is seeked only while
                // it is playing, the shared video when a mixed video URL exists, and the shared
                // audio when an MP3 URL exists. Both of the last two run if both URLs are set.
                if (duetPlayer.isPlaying() == true) {
                    duetPlayer.seekTo(currentProgress);
                }
                if (recording.mixedRecordingVideoUrl != null) {
                    MainActivity.ikaraPlayer.audioVideoPlayer.seekVideo(currentProgress);
                }
                if (recording.onlineMp3Recording != null) {
                    MainActivity.ikaraPlayer.audioVideoPlayer.seekAudio(currentProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentProgress = progress;
            }
        });

        // Set before either path begins, so backing out during the upload goes through the leave
        // dialog until a path clears this flag.
        isUploading = true;
        // Status 1 or 2 hands the upload to UploadOldService and starts polling its progress after
        // 100 ms. Any other status updates the recording on the server directly from here.
        if (recording.status == 2 || recording.status == 1) {
            this.handler.postDelayed(pollRunnable, 100);
            Intent intent = new Intent(this, UploadOldService.class);
            intent.putExtra("recording", recording);
            this.startService(intent);
        } else {
            statusText.setText(getString(R.string.status_uploading));

            try {
                // The request carries a clone of the recording with songId taken from the song and
                // song set to null. The song object is therefore not sent, and the working
                // recording keeps its song for the thumbnail fallback later.
                UpdateRecordingRequest updateRecordingRequest = new UpdateRecordingRequest();
                updateRecordingRequest.userId = Utils.getCachedDeviceId(this);
                Recording r = (Recording) recording.clone();
                r.songId = recording.song._id;
                r.song = null;
                updateRecordingRequest.recording = r;
                // A missing selectedLyric is filled with a random UUID string, on the clone only.
                if (updateRecordingRequest.recording.selectedLyric == null) {
                    updateRecordingRequest.recording.selectedLyric = UUID.randomUUID().toString();
                }
                // The request body is the JSON of the request, passed through
                // DigitalSignature2.sign. enqueue makes the call asynchronously and delivers the
                // result through the callbacks below.
                retrofit2.Call<UpdateRecordingResponse> uploadRecordingResponseCall = Server.api.updateRecording(DigitalSignature2.sign(Utils.toJson(updateRecordingRequest)));
                uploadRecordingResponseCall.enqueue(new retrofit2.Callback<UpdateRecordingResponse>() {
                    @Override
                    public void onResponse(Response<UpdateRecordingResponse> response) {

                        // Only a body whose status is "OK" continues. A missing body or any other
                        // status leads to no further step, and the screen stays in its uploading
                        // state.
                        if (response.body() != null && "OK".equals(response.body().status)) {
                            final StatusUploadRecording statusUploadRecordings = new StatusUploadRecording(activity.getString(R.string.status_uploading), "MIXING");

                            // Writes the uploading message and status "MIXING" into the
                            // recording's process node before listening to it. setValue replaces
                            // the node, so a "MIXED" left from an earlier attempt cannot end the
                            // wait at once.
                            FirebaseDatabase.getInstance().getReference("ikara/recordings").child(String.valueOf(recording._id)).child("process").setValue(statusUploadRecordings.toMapStatusUploadRecording(), new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                    // The listener is attached only after a successful write, and
                                    // only if the activity still exists.
                                    if (databaseError == null && !destroyed) {
                                        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ikara/recordings").child(String.valueOf(recording._id)).child("process");
                                        processRef = mDatabase;
                                        // The listener fires once with the current value and again
                                        // on each change. Every value's message is shown, and only
                                        // the status "MIXED" ends the wait.
                                        processListener = mDatabase.addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                StatusUploadRecording post = dataSnapshot.getValue(StatusUploadRecording.class);
                                                Log.d("ABCD", String.valueOf(post));
                                                // A null post means the node is empty or absent, and
                                                // nothing is shown in that case.
                                                if (post != null) {
                                                    Log.d("ABCD", post.message);
                                                    Log.d("ABCD", post.status);
                                                    statusText.setText(post.message);
                                                    if (post.status.compareTo("MIXED") == 0) {
                                                        Log.d("ABCD", post.status);
                                                        statusText.setText(getString(R.string.status_ready));
                                                        statusText.setVisibility(View.GONE);
                                                        progressBar.setVisibility(View.GONE);
                                                        playButton.setVisibility(View.VISIBLE);
                                                        // Clearing isUploading lets exitActivity finish
                                                        // without the leave dialog, and stops onDestroy from
                                                        // cancelling an upload that has already finished.
                                                        isUploading = false;
                                                        shareButton.setVisibility(View.VISIBLE);
                                                        closeButton.setVisibility(View.VISIBLE);


                                                        // Starts MusicService with the action string set
                                                        // here, before media is loaded into the shared
                                                        // player.
                                                        Intent serviceIntent = new Intent(activity, MusicService.class);
                                                        serviceIntent.setAction("vnapp.ikara.action.playuser");
                                                        activity.startService(serviceIntent);

                                                        // Video recordings load into the shared player's
                                                        // video view, plus the duet video when subVideoUrl
                                                        // is set. Audio recordings show a thumbnail and load
                                                        // the MP3. The thumbnail falls back from the
                                                        // recording's image to the song's image, then to a
                                                        // bundled drawable.
                                                        if (recording.mixedRecordingVideoUrl != null) {
                                                            MainActivity.ikaraPlayer.audioVideoPlayer.loadVideo(recording.mixedRecordingVideoUrl);
                                                            if (recording.subVideoUrl != null) {
                                                                duetPlayer.setVisibility(View.VISIBLE);
                                                                duetPlayer.setOnlineListener(new VideoDuetPlayer.OnlineListener() {
                                                                    @Override
                                                                    public void onVideoSize(int w, int h) {

                                                                        // Scales the duet view to its current width while
                                                                        // keeping the reported aspect ratio. Example: a
                                                                        // 640x480 video in a view 540 px wide gives
                                                                        // 540*480/640 = 405 px, and that height is applied
                                                                        // to both the player and its container.
                                                                        int realWidth = duetPlayer.getWidth();
                                                                        int realHeight = realWidth * h / w;
                                                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(duetPlayer.getWidth(), realHeight);
                                                                        duetPlayer.setLayoutParams(params);
                                                                        LinearLayout.LayoutParams paramsHolder = new LinearLayout.LayoutParams(duetPlayer.getWidth(), realHeight);
                                                                        duetContainer.setLayoutParams(paramsHolder);
                                                                    }
                                                                });
                                                                duetPlayer.loadVideo(recording.subVideoUrl);
                                                            }
                                                        } else {
                                                            thumbnailView.setVisibility(View.VISIBLE);
                                                            if (recording.thumbnailImageUrl != null) {
                                                                Picasso.with(activity).load(recording.thumbnailImageUrl).fit().centerCrop().into(thumbnailView);
                                                            } else {
                                                                if (recording.song.thumbnailUrl != null) {
                                                                    Picasso.with(activity).load(recording.song.thumbnailUrl).fit().centerCrop().into(thumbnailView);
                                                                } else {

                                                                    Picasso.with(activity).load(R.drawable.ikara_header_2).fit().centerCrop().into(thumbnailView);
                                                                }
                                                            }
                                                            MainActivity.ikaraPlayer.audioVideoPlayer.loadAudio(recording.onlineMp3Recording);
                                                        }

                                                        // Detaches itself after "MIXED", so later writes to
                                                        // the node do not reload playback. processListener
                                                        // still refers to this listener, and onDestroy
                                                        // removes it again.
                                                        mDatabase.removeEventListener(this);
                                                    }
                                                    Log.d("ABCD", "OUT");

                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }

                    // A network or conversion failure ends the upload state, shows the error's
                    // message in place of the status, and hides the progress bar.
                    @Override
                    public void onFailure(Throwable t) {
                        isUploading = false;
                        statusText.setText(t.getLocalizedMessage());
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } catch (CloneNotSupportedException e) {
            }
        }
    }

    /**
     * Back follows the same rule as both close buttons: leave at once, or ask first while
     * uploading.
     */
    @Override
    public void onBackPressed() {
        exitActivity();
    }

    // Polls the upload state published by UploadOldService until the upload stops or completes
    final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick reads the status text and flags that UploadOldService leaves on
            // MainActivity. A failure shows the text and stops the loop, because this branch alone
            // posts no further tick.
            String message = MainActivity.uploadStatusText;
            if (MainActivity.uploadFailed == true) {
                isUploading = false;
                statusText.setText(message);
                progressBar.setVisibility(View.GONE);
                handler.removeCallbacks(this);
            } else {
                if (MainActivity.uploadFinished == true) {
                    // A finish with status "ERROR" hides the progress bar, shows the play button
                    // and clears the finish flag. It leaves isUploading true and fetches nothing.
                    if (MainActivity.uploadStatus != null && MainActivity.uploadStatus.compareTo("ERROR") == 0) {
                        progressBar.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        MainActivity.uploadFinished = false;
                    } else {
                        // On success, the working recording becomes the one the service uploaded,
                        // and its recordingId is used to fetch the server's stored copy.
                        recording = MainActivity.uploadingRecording;
                        final Activity activity = UploadRecordingActivityApiOld.this;

                        // Clears the shared player's current recording before the uploaded copy is
                        // loaded for playback.
                        MainActivity.ikaraPlayer.currentRecording = null;
                        GetRecordingRequest request = new GetRecordingRequest();
                        request.userId = Utils.getCachedDeviceId(activity);
                        request.recordingId = recording.recordingId;
                        request.language = AppConstants.language;
                        retrofit2.Call<GetRecordingResponse> getRecordingResponseCall = Server.api.getRecording(DigitalSignature2.sign(Utils.toJson(request)));
                        getRecordingResponseCall.enqueue(new retrofit2.Callback<GetRecordingResponse>() {
                            @Override
                            public void onResponse(Response<GetRecordingResponse> response) {
                                Log.d("ABCD", "onResponse UploadRecordingActivityApiOld");
                                if (response.body() == null) {
                                    // An empty body is handled as a failure: the upload state ends
                                    // and the close button appears, but share and play stay
                                    // hidden.
                                    onFailure(null);
                                    return;
                                }
                                Recording r = response.body().recording;


                                // Ask-for-duet recordings are kept in one static list and all
                                // others in another. In the chosen list, the first entry whose _id
                                // matches the local recording and whose status is not 4 is marked
                                // 4 and takes the server's id, URLs and owners. The break stops at
                                // that entry, and an entry already at 4 is never matched again.
                                if (recording.performanceType != null && "ASK4DUET".compareTo(
                                        recording.performanceType) == 0) {
                                    for (int i = 0; i < GetMyAsk4DuetRecordingsFragment.recordings.size(); i++) {
                                        Recording currentRecording = GetMyAsk4DuetRecordingsFragment.recordings.get(i);
                                        if (currentRecording.status != 4 && recording._id.compareTo(
                                                currentRecording._id) == 0) {
                                            currentRecording.status = 4;
                                            currentRecording.recordingId = r.recordingId;
                                            currentRecording.onlineRecordingUrl = r.onlineRecordingUrl;
                                            currentRecording.mixedRecordingVideoUrl = r.mixedRecordingVideoUrl;
                                            currentRecording.owner = r.owner;
                                            currentRecording.owner2 = r.owner2;
                                            // The owner object is copied from the response first,
                                            // and then its name is replaced with the current
                                            // user's name.
                                            currentRecording.owner.name = MainActivity.currentUser.name;
                                            currentRecording._id = r._id;
                                            break;
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < MyRecordingFragment.recordings.size(); i++) {
                                        Recording currentRecording = MyRecordingFragment.recordings.get(i);
                                        if (currentRecording.status != 4 && recording._id.compareTo(
                                                currentRecording._id) == 0) {
                                            currentRecording.status = 4;
                                            currentRecording.recordingId = r.recordingId;
                                            currentRecording.onlineRecordingUrl = r.onlineRecordingUrl;
                                            currentRecording.mixedRecordingVideoUrl = r.mixedRecordingVideoUrl;
                                            currentRecording.owner = r.owner;
                                            currentRecording.owner2 = r.owner2;
                                            currentRecording.owner.name = MainActivity.currentUser.name;
                                            currentRecording._id = r._id;
                                            break;
                                        }
                                    }
                                }

                                Log.d("ABCD", " currentRecording _id" + recording._id);
                                Log.d("ABCD", "insertOrUpdateRecording UploadRecordingActivityApiOld");

                                // Saved before the lines below overwrite its fields, so the stored
                                // copy still has the local _id and media URLs.
                                Utils.saveRecording(UploadRecordingActivityApiOld.this, recording);

                                // From here on, the working recording holds the server's _id and
                                // media URLs, which the share dialog and seeking use.
                                recording._id = r._id;
                                recording.onlineMp3Recording = r.onlineMp3Recording;
                                recording.mixedRecordingVideoUrl = r.mixedRecordingVideoUrl;
                                recording.subVideoUrl = r.subVideoUrl;
                                Log.d("ABCD", " currentRecording _id" + recording._id);
                                // Reaches the same end state as the direct path: uploading
                                // cleared, share, close and play buttons shown, and the progress
                                // bar hidden.
                                isUploading = false;
                                shareButton.setVisibility(View.VISIBLE);
                                closeButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                playButton.setVisibility(View.VISIBLE);


                                Intent serviceIntent = new Intent(activity, MusicService.class);
                                serviceIntent.setAction("vnapp.ikara.action.playuser");
                                activity.startService(serviceIntent);

                                Log.d("ABCD", "onResponse1 UploadRecordingActivityApiOld");

                                // Branches on the response's URLs, not on the working recording's.
                                // The duet video is shown only when typeRecoring is
                                // "CAMERA_RECORDING".
                                if (r.mixedRecordingVideoUrl != null) {
                                    Log.d("ABCD", "playVideoMp4 UploadRecordingActivityApiOld");
                                    MainActivity.ikaraPlayer.audioVideoPlayer.loadVideo(r.mixedRecordingVideoUrl);
                                    if (r.subVideoUrl != null) {

                                        if ("CAMERA_RECORDING".compareTo(recording.typeRecoring) == 0) {
                                            duetPlayer.setVisibility(View.VISIBLE);
                                            duetPlayer.setOnlineListener(new VideoDuetPlayer.OnlineListener() {
                                                @Override
                                                public void onVideoSize(int w, int h) {

                                                    int realWidth = duetPlayer.getWidth();
                                                    int realHeight = realWidth * h / w;
                                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(duetPlayer.getWidth(), realHeight);
                                                    duetPlayer.setLayoutParams(params);
                                                    LinearLayout.LayoutParams paramsHolder = new LinearLayout.LayoutParams(duetPlayer.getWidth(), realHeight);
                                                    duetContainer.setLayoutParams(paramsHolder);
                                                }
                                            });
                                            duetPlayer.loadVideo(r.subVideoUrl);
                                        }
                                    }
                                } else {
                                    Log.d("ABCD", "playMp3 UploadRecordingActivityApiOld");
                                    thumbnailView.setVisibility(View.VISIBLE);
                                    if (r.thumbnailImageUrl != null) {
                                        // Thumbnails loaded from URLs are blurred with
                                        // BlurTransformation, but the bundled fallback image is
                                        // not.
                                        Picasso.with(activity).load(r.thumbnailImageUrl).transform(new BlurTransformation(activity)).fit().centerCrop().into(
                                                thumbnailView);
                                    } else {
                                        if (r.song.thumbnailUrl != null) {
                                            Picasso.with(activity).load(r.song.thumbnailUrl).transform(new BlurTransformation(activity)).fit().centerCrop()
                                                    .into(thumbnailView);
                                        } else {

                                            Picasso.with(activity).load(R.drawable.ikara_header_2).fit().centerCrop().into(thumbnailView);
                                        }
                                    }
                                    MainActivity.ikaraPlayer.audioVideoPlayer.loadAudio(r.onlineMp3Recording);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                // Failure ends the upload state and shows only the close button.
                                // The status text is left as it was.
                                isUploading = false;
                                progressBar.setVisibility(View.GONE);
                                closeButton.setVisibility(View.VISIBLE);
                            }
                        });
                        // Reset right after enqueuing. The next tick still runs because of the
                        // post below, and this reset stops it from starting a second getRecording
                        // request; it falls to the status-text branch instead.
                        MainActivity.uploadFinished = false;
                    }
                    // This only removes posts that are already queued. The postDelayed at the end
                    // still schedules the next tick.
                    handler.removeCallbacks(this);
                } else {
                    statusText.setText(message);
                }
                // Reached by every branch except failure, so polling continues every 100 ms until
                // a failure, exitActivity or onDestroy removes it.
                handler.postDelayed(this, 100);
            }
        }
    };

    public final void exitActivity() {
        // Playback is stopped on every exit attempt, even when the leave dialog is later answered
        // No.
        if (MainActivity.ikaraPlayer.audioVideoPlayer != null) {
            MainActivity.ikaraPlayer.audioVideoPlayer.stopVideo();
            MainActivity.ikaraPlayer.audioVideoPlayer.stopAudio();
        }
        // With no upload in progress the screen closes at once, and polling is cancelled so no
        // tick runs after finish.
        if (isUploading == false) {
            MainActivity.ikaraPlayer.currentRecording = null;
            handler.removeCallbacks(pollRunnable);
            finish();
        } else {
            // While uploading, a confirmation dialog decides. Yes finishes with isUploading still
            // true, so onDestroy cancels the upload. No only dismisses the dialog.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_leave);
            TextView dialogTextView = (TextView) dialog.findViewById(R.id.dialogTitleTextView);
            dialogTextView.setText(getResources().getString(R.string.leave_warning));

            Button yesButton = (Button) dialog.findViewById(R.id.YesButton);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    handler.removeCallbacks(pollRunnable);
                    MainActivity.instance.stopPlayback();
                    finish();
                }
            });

            Button noButton = (Button) dialog.findViewById(R.id.NoButton);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.CloseButton: {
                // Close opens the details of originalRecording, the recording as it was passed in,
                // not the updated working copy.
                MainActivity.ikaraPlayer.currentRecording = null;
                handler.removeCallbacks(pollRunnable);
                MainActivity.instance.showRecordingDetails(originalRecording);
                finish();
                break;
            }
            case R.id.ShowRecordingButton: {
                // Share uses the working recording, which after a successful poll holds the
                // server's _id and URLs. Any exception from building or showing the dialog is
                // logged and otherwise ignored.
                try {
                    ShareDialog dialog = new ShareDialog(this, recording);
                    dialog.show();
                } catch (Exception e) {
                    Utils.logException(e);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
