/*
 * Shows a recording while it is uploaded and mixed, then lets the user play it, share it or close
 * the screen. onCreate picks one of two paths from recording.status. For status 1 or 2 it starts
 * UploadService and a 100 ms handler poll that reads static upload flags on MainActivity. For any
 * other status it sends a signed updateRecording request through Retrofit, writes a MIXING status
 * to the Firebase node ikara/recordings/<_id>/process, and listens there until the status becomes
 * MIXED. The shared player in MainActivity.ikaraPlayer reports progress and video size back
 * through a listener that onDestroy releases, together with the poll and the Firebase listener.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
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

import retrofit2.Call;
import retrofit2.Callback;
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

public class UploadRecordingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Working copy of the recording read from the "recording" extra. The poll path replaces it
     * with MainActivity.uploadingRecording and later copies the server's _id and media URLs into
     * it, so share and play use whatever this field holds at that moment.
     */
    Recording recording;
    /**
     * Read from the same "recording" extra as recording but never reassigned here, so closing the
     * screen passes the recording that was handed in to removeRecording, even after the poll path
     * has swapped recording.
     */
    Recording savedRecording;

    RelativeLayout videoLayout;
    RelativeLayout videoHolder;
    ImageView thumbnailView;
    Button playButton;
    TextView currentTimeText;
    TextView durationText;
    SeekBar seekBar;
    TextView statusText;
    /**
     * True from just before either upload path starts until success, failure or a null response.
     * While it is true, confirmExit asks before leaving and onDestroy cancels the upload on
     * MainActivity.
     */
    boolean isUploading;
    /**
     * Set only on the Firebase path, after the MIXING status is written, so it stays null on the
     * UploadService path; onDestroy checks it before removing processListener.
     */
    DatabaseReference processRef;
    ValueEventListener processListener;

    ProgressBar progressBar;
    /**
     * Second video view for the sub video of a duet. It is made visible and loaded only when the
     * mixed result is a video with a sub video; otherwise play and seek calls reach it only
     * through its own state checks.
     */
    VideoDuetPlayer duetPlayer;
    Button shareButton;
    Button closeButton;


    @Override
    protected void onDestroy() {
        // Runs after super.onDestroy so cleanup still happens once the activity is torn down,
        // whichever exit path led here.
        super.onDestroy();
        // Leaving while isUploading is still true, for example through the dialog's yes button,
        // cancels the upload on MainActivity.
        if (isUploading)
            MainActivity.instance.cancelUpload();
        // The shared player outlives this activity, so its listener is cleared; otherwise it would
        // keep updating this screen's views after destruction.
        MainActivity.ikaraPlayer.audioVideoPlayer.setListener(null);
        // Stops the self re-posting poll; without this it would keep running on the handler after
        // the screen is gone.
        handler.removeCallbacks(pollRunnable);
        if (processRef != null)
            processRef.removeEventListener(processListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        // Keeps the screen on for as long as this activity's window is shown, so the display does
        // not sleep during a long upload or mix.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both fields are filled from the same extra; if the intent carries no extras, both
            // stay null.
            recording = (Recording) extras.getSerializable("recording");
            savedRecording = (Recording) extras.getSerializable("recording");
        }

        // Clears any status left from an earlier upload, so the poll does not treat it as an
        // ERROR, a failure or a finish of this one.
        MainActivity.uploadStatus = null;
        MainActivity.uploadFailed = false;
        MainActivity.uploadFinished = false;

        TextView titleText = (TextView) findViewById(R.id.titleText);
        // The title is the song name taken from the recording's song object.
        titleText.setText(recording.song.songName);
        RelativeLayout backButton1 = (RelativeLayout) findViewById(R.id.backButton1);
        // Both back controls and the system back key go through confirmExit, so each way out
        // follows the same isUploading check.
        backButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        Button backButton2 = (Button) findViewById(R.id.backButton2);
        backButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });


        //video view (single video and duet video)
        videoHolder = ((RelativeLayout) findViewById(R.id.videoHolder));
        duetPlayer = ((VideoDuetPlayer) findViewById(R.id.videoView2));

        //musicview
        thumbnailView = (ImageView) findViewById(R.id.thumnailImage);
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        playButton = ((Button) findViewById(R.id.playButton));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Toggles playback. It first stops MainActivity's playback, then drives the duet player
        // and the main player side by side. A recording with mixedRecordingVideoUrl uses the video
        // calls of the shared player; one without it uses the audio calls.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.instance.stopPlayback();
                // A duet player in the "ONSTOP" state loads the sub video from scratch; in any
                // other state the click only pauses or resumes it.
                if (duetPlayer.playState.compareTo("ONSTOP") == 0) {
                    duetPlayer.loadVideo(recording.subVideoUrl);
                } else {
                    if (duetPlayer.isPlaying()) {
                        duetPlayer.pause();
                    } else {
                        duetPlayer.play();
                    }
                }
                if (recording.mixedRecordingVideoUrl != null) {//video
                    if (MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying()) {
                        playButton.setBackgroundResource(R.drawable.play_small);
                        MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
                        // Pausing shows MainActivity's loading view; starting shows fragment 1.
                        // The audio branch follows the same pattern.
                        MainActivity.instance.showLoading();
                    } else {
                        playButton.setBackgroundResource(R.drawable.pause_small);
                        // A stopped video player has to load the URL again, while a paused one
                        // resumes with playVideo.
                        if (MainActivity.ikaraPlayer.audioVideoPlayer.status.compareTo("ONSTOP") == 0) {
                            MainActivity.ikaraPlayer.audioVideoPlayer.loadVideo(recording.mixedRecordingVideoUrl);
                        } else {
                            MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                        }
                        MainActivity.instance.showFragment(1);
                    }
                } else {//audio
                    if (MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                        MainActivity.ikaraPlayer.audioVideoPlayer.pauseAudio();
                        playButton.setBackgroundResource(R.drawable.play_small);
                        // The audio branch pauses and then stops the audio, so the next click
                        // restarts it with playAudio rather than resuming.
                        MainActivity.ikaraPlayer.audioVideoPlayer.stopAudio();
                        MainActivity.instance.showLoading();
                    } else {
                        MainActivity.instance.showFragment(1);
                        playButton.setBackgroundResource(R.drawable.pause_small);
                        MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                    }
                }
                // Keeps MainActivity's own play button in step with the state just changed here.
                MainActivity.ikaraPlayer.updatePlayButton();
            }
        });

        currentTimeText = (TextView) findViewById(R.id.currentTime);
        durationText = (TextView) findViewById(R.id.durationTime);
        seekBar = (SeekBar) findViewById(R.id.seekBar4);


        // On API 23 and later the seek bar gets negative margins, 17 dp on the left and right and
        // 10 dp on top, converted with Utils.dpToPx. This pulls it outward past its parent's
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(Utils.dpToPx(this, -17), Utils.dpToPx(this, -10), Utils.dpToPx(this, -17), 0);
            seekBar.setLayoutParams(params);
        }

        statusText = ((TextView) findViewById(R.id.statusText));
        shareButton = ((Button) findViewById(R.id.shareButton));
        shareButton.setOnClickListener(this);
        closeButton = ((Button) findViewById(R.id.closeButton1));
        closeButton.setOnClickListener(this);


        // The shared player reports back through this listener, which updates this screen's
        // controls. onDestroy replaces it with null.
        MainActivity.ikaraPlayer.audioVideoPlayer.setListener(new AudioVideoPlayer.OnlineListener() {
            @Override
            public void onStopped() {
                // When playback stops, the seek bar returns to 0, the button shows play again, and
                // a playing duet video is stopped with it.
                seekBar.setProgress(0);
                playButton.setBackgroundResource(R.drawable.play_small);
                if (duetPlayer.isPlaying()) {
                    duetPlayer.stop();
                }
            }

            @Override
            public void onStarted() {
                statusText.setVisibility(View.GONE);
                playButton.setBackgroundResource(R.drawable.pause_small);

            }

            @Override
            public void onError2() {

            }

            // The first argument is used as the total length: it is the duration text and the seek
            // bar maximum. The second is the current position, shown as the current time and set
            // as progress. For example, onProgress(180000, 60000) sets max 180000 and progress
            // 60000, both formatted with Utils.formatMillis.
            @Override
            public void onProgress(int currentDuration, int percent) {
                playButton.setBackgroundResource(R.drawable.pause_small);
                String duration = null;
                String currentPec = null;
                duration = Utils.formatMillis(currentDuration);
                currentPec = Utils.formatMillis(percent);
                currentTimeText.setText(currentPec);
                durationText.setText(duration);
                seekBar.setProgress(percent);
                seekBar.setMax(currentDuration);
            }

            // Kept on the listener so the posted Runnable reads the most recent size reported.
            int videoWidth, videoHeight;

            @Override
            public void onVideoSizeChanged(int mp_videoWidth, int mp_videoHeight) {
                Log.d("ABCD", "updateSizeVideo UploadRecordingActivity");
                videoWidth = mp_videoWidth;
                videoHeight = mp_videoHeight;
                //  1) Change video size
                //video
                if (recording.mixedRecordingVideoUrl != null) {
                    // Posted to videoLayout so the sizing runs after layout, when getWidth and
                    // getHeight return measured values.
                    videoLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ABCD", "Runnable UploadRecordingActivity");
                            int orientation;
                            // Wider than tall counts as orientation 0; a square or taller frame
                            // counts as 90.
                            if (videoWidth > videoHeight)
                                orientation = 0;
                            else
                                orientation = 90;
                            int videoLayoutWith = videoLayout.getWidth();
                            // Fits the video to the layout width first, then to the height if it
                            // is too tall, using integer division. For a 1280x720 video in a
                            // 1080x600 layout: height 720*1080/1280 = 607 is more than 600, so
                            // height becomes 600 and width 1280*600/720 = 1066.
                            int tempVideoHeight = videoHeight * videoLayoutWith / videoWidth;
                            int tempVideoWith = videoLayoutWith;
                            if (tempVideoHeight > videoLayout.getHeight()) {
                                tempVideoHeight = videoLayout.getHeight();
                                tempVideoWith = videoWidth * tempVideoHeight / videoHeight;
                            }
                            // The fitted size is stored on the recording object itself.
                            recording.widthVideo = tempVideoWith;
                            recording.heighVideo = tempVideoHeight;

                            // A portrait frame keeps the full layout width with the fitted height;
                            // a landscape frame gets exactly the fitted width and height.
                            if (orientation == 90) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        tempVideoHeight
                                );
                                videoLayout.setLayoutParams(params);
                            } else {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        tempVideoWith,
                                        tempVideoHeight
                                );
                                videoLayout.setLayoutParams(params);
                            }

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    tempVideoWith,
                                    tempVideoHeight
                            );

                            // The shared videoView may still be attached to another screen's
                            // layout, and a View can have only one parent, so addView below would
                            // throw IllegalStateException if it were not detached first.
                            if (MainActivity.ikaraPlayer.audioVideoPlayer.videoView != null) {
                                ViewGroup parent = (ViewGroup) MainActivity.ikaraPlayer.audioVideoPlayer.videoView.getParent();
                                if (parent != null) {
                                    parent.removeView(MainActivity.ikaraPlayer.audioVideoPlayer.videoView);
                                }
                            }


                            // Emptying the holder first leaves the videoView as its only child.
                            if (videoHolder.getChildCount() > 0) {
                                videoHolder.removeAllViews();
                            }
                            videoHolder.addView(MainActivity.ikaraPlayer.audioVideoPlayer.videoView);
                            MainActivity.ikaraPlayer.audioVideoPlayer.videoView.setLayoutParams(params);
                            // The drawing surface is fixed at the full screen size from
                            // Utils.getScreenSize, while the view itself uses the fitted size set
                            // just above.
                            MainActivity.ikaraPlayer.audioVideoPlayer.videoView.getHolder().setFixedSize(Utils.getScreenSize(UploadRecordingActivity.this).x, Utils.getScreenSize(UploadRecordingActivity.this).y);
                        }
                    });
                }
            }
        });

        // Seeking is applied only when the user releases the thumb, using the last progress seen.
        // The value is in the same millisecond units that onProgress set as max, and it only
        // reaches players that are playing right then.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                progress = progressValue;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do something here,
                //if you want to pause or stop the playback
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (duetPlayer.isPlaying()) {
                    duetPlayer.seekTo(progress);
                }
                // A video recording seeks the shared video only if it is playing; the mp3 check
                // below does the same for audio, and both can apply.
                if (recording.mixedRecordingVideoUrl != null) {
                    if (MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying()) {
                        MainActivity.ikaraPlayer.audioVideoPlayer.seekVideo(progress);
                    }
                }
                if (recording.onlineMp3Recording != null) {
                    if (MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                        MainActivity.ikaraPlayer.audioVideoPlayer.seekAudio(progress);
                    }
                }
            }
        });


        // Set before either path starts. It is cleared only when the Firebase status reaches
        // MIXED, when MainActivity.uploadFailed is seen, or when the getRecording response arrives.
        // Until then, exiting asks for confirmation and onDestroy releases media.
        isUploading = true;
        // Status 1 or 2 hands the upload to UploadService. The poll is posted first, 100 ms ahead,
        // to read progress from MainActivity's static fields.
        if (recording.status == 2 || recording.status == 1) {
            handler.postDelayed(pollRunnable, 100);
            Intent i = new Intent(this, UploadService.class);
            i.putExtra("recording", recording);
            startService(i);
        } else {
            // Any other status skips the upload and asks the server to mix directly, showing the
            // starting text until Firebase reports progress.
            statusText.setText(getString(R.string.starting1));
            try {
                UpdateRecordingRequest request = new UpdateRecordingRequest();
                request.userId = Utils.getCachedDeviceId(this);
                // The request carries a clone, so replacing song with songId and filling
                // selectedLyric do not change recording. If cloning throws, the catch below
                // swallows it and no request is sent.
                Recording tempRecording = (Recording) recording.clone();
                tempRecording.songId = recording.song._id;
                tempRecording.song = null;
                request.recording = tempRecording;
                // A missing selectedLyric is replaced with a random UUID string, in the cloned
                // copy only.
                if (request.recording.selectedLyric == null) {
                    request.recording.selectedLyric = UUID.randomUUID().toString();
                }

                // The JSON of the request is signed with DigitalSignature2.sign before it is sent;
                // the call runs asynchronously and reports back to the callback below.
                Call<UpdateRecordingResponse> response = Server.apiService.updateRecording(DigitalSignature2.sign(Utils.toJson(request)));
                response.enqueue(new Callback<UpdateRecordingResponse>() {
                    @Override
                    public void onResponse(Response<UpdateRecordingResponse> response) {
                        // Only a body whose status is "OK" continues to Firebase; any other
                        // response leaves the screen as it is.
                        if (response.body() != null && "OK".equals(response.body().status)) {
                            // Writes a MIXING status carrying the starting text under this
                            // recording's process node. The listener is attached only once the
                            // write succeeds, so its first snapshot is at least this status and
                            // not one left from before.
                            StatusUploadRecording status = new StatusUploadRecording(UploadRecordingActivity.this.getString(R.string.starting1), "MIXING");
                            FirebaseDatabase database = FirebaseDatabase.getInstance();
                            DatabaseReference myRef = database.getReference("ikara/recordings").child(String.valueOf(recording._id)).child("process");
                            myRef.setValue(status.toMapStatusUploadRecording(), new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        FirebaseDatabase database2 = FirebaseDatabase.getInstance();
                                        final DatabaseReference myRef2 = database2.getReference("ikara/recordings").child(String.valueOf(recording._id)).child("process");
                                        // Kept so onDestroy can detach the listener if the screen
                                        // closes before MIXED arrives.
                                        processRef = myRef2;
                                        processListener = myRef2.addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // Each change shows the message it carries; a
                                                // snapshot with no value is ignored.
                                                StatusUploadRecording status = dataSnapshot.getValue(StatusUploadRecording.class);
                                                if (status != null) {
                                                    statusText.setText(status.message);
                                                    // MIXED ends the wait: the progress views are
                                                    // hidden, the play, share and close buttons appear,
                                                    // and playback of the result is prepared.
                                                    if (status.status.compareTo("MIXED") == 0) {
                                                        statusText.setText(UploadRecordingActivity.this.getString(R.string.done));
                                                        statusText.setVisibility(View.GONE);
                                                        progressBar.setVisibility(View.GONE);
                                                        playButton.setVisibility(View.VISIBLE);
                                                        isUploading = false;
                                                        shareButton.setVisibility(View.VISIBLE);
                                                        closeButton.setVisibility(View.VISIBLE);
                                                        // Starts MusicService with the playuser action, the
                                                        // same intent the poll path sends on success.
                                                        Intent serviceIntent = new Intent(UploadRecordingActivity.this, MusicService.class);
                                                        serviceIntent.setAction("vnapp.ikara.action.playuser");
                                                        UploadRecordingActivity.this.startService(serviceIntent);

                                                        if (recording.mixedRecordingVideoUrl != null) {
                                                            MainActivity.ikaraPlayer.audioVideoPlayer.loadVideo(recording.mixedRecordingVideoUrl);
                                                            // Duet playback needs playWithSubVideo to be "TRUE"
                                                            // and a sub video on ikaraPlayer.currentRecording,
                                                            // not on recording.
                                                            if (recording.playWithSubVideo.compareTo("TRUE") == 0 && MainActivity.ikaraPlayer.currentRecording.subVideoUrl != null) {
                                                                duetPlayer.setVisibility(View.VISIBLE);

                                                                duetPlayer.setOnlineListener(new VideoDuetPlayer.OnlineListener() {
                                                                    @Override
                                                                    public void onVideoSize(int videoWidth, int videoHeight) {
                                                                        // Scales the height to the duet player's current
                                                                        // width. For a 540 px wide player and a 640x480 sub
                                                                        // video: 540*480/640 = 405. The player and
                                                                        // videoHolder both get 540x405.
                                                                        int LCW = duetPlayer.getWidth() * videoHeight / videoWidth;
                                                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                                                duetPlayer.getWidth(),
                                                                                LCW
                                                                        );
                                                                        duetPlayer.setLayoutParams(params);
                                                                        params = new LinearLayout.LayoutParams(
                                                                                duetPlayer.getWidth(),
                                                                                LCW
                                                                        );
                                                                        videoHolder.setLayoutParams(params);
                                                                    }
                                                                });
                                                                duetPlayer.loadVideo(MainActivity.ikaraPlayer.currentRecording.subVideoUrl);
                                                            }

                                                        } else {
                                                            // For audio, the thumbnail falls back from the
                                                            // recording's image, to the song's thumbnail, to the
                                                            // default drawable, and then the mp3 is loaded.
                                                            thumbnailView.setVisibility(View.VISIBLE);
                                                            if (recording.thumbnailImageUrl != null) {
                                                                Picasso.with(UploadRecordingActivity.this).load(recording.thumbnailImageUrl).fit().centerCrop().into(thumbnailView);
                                                            } else {
                                                                if (recording.song.thumbnailUrl != null) {
                                                                    Picasso.with(UploadRecordingActivity.this).load(recording.song.thumbnailUrl).fit().centerCrop().into(thumbnailView);
                                                                } else {
                                                                    Picasso.with(UploadRecordingActivity.this).load(R.drawable.default_picture).fit().centerCrop().into(thumbnailView);
                                                                }
                                                            }
                                                            MainActivity.ikaraPlayer.audioVideoPlayer.loadAudio(recording.onlineMp3Recording);
                                                        }
                                                        // The listener removes itself after MIXED, so later
                                                        // writes to the node do not reload the player or
                                                        // reshow the buttons.
                                                        myRef2.removeEventListener(this);
                                                    }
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

                    @Override
                    public void onFailure(Throwable t) {
                        // A network failure ends the upload state, shows the error text and hides
                        // the spinner; share and close stay hidden.
                        isUploading = false;
                        statusText.setText(t.getLocalizedMessage());
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } catch (CloneNotSupportedException e) {
            }
        }
    }


    @Override
    public void onBackPressed() {
        // The back key goes through the same confirmation as the on-screen back buttons.
        confirmExit();
    }


    /**
     * Always stops the shared video first. If nothing is uploading, it clears the shared current
     * recording, stops the poll and finishes. Otherwise it asks the user before leaving.
     */
    public final void confirmExit() {
        if (MainActivity.ikaraPlayer.audioVideoPlayer != null) {
            MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
            MainActivity.ikaraPlayer.audioVideoPlayer.stopVideo();
        }
        if (!isUploading) {
            MainActivity.ikaraPlayer.currentRecording = null;
            handler.removeCallbacks(pollRunnable);
            finish();
        } else {

            // Reuses the delete approval dialog layout with the cancel uploading message.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_approval_delete);
            TextView message = (TextView) dialog.findViewById(R.id.messageText);
            message.setText(getResources().getString(R.string.canceluploading));
            Button button1 = (Button) dialog.findViewById(R.id.yesButton);
            button1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Confirming stops the poll and playback and finishes. isUploading is still
                    // true, so onDestroy then cancels the upload.
                    handler.removeCallbacks(pollRunnable);
                    MainActivity.instance.stopPlayback();
                    UploadRecordingActivity.this.finish();
                }
            });

            Button button2 = (Button) dialog.findViewById(R.id.noButton);
            button2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Declining only closes the dialog; the upload and the poll carry on.
                    dialog.dismiss();

                }
            });
            // Display the dialog
            dialog.show();

        }
    }

    @Override
    public void onClick(View view) {

        // Handles the two buttons that become visible once the result is ready.
        switch (view.getId()) {
            case R.id.shareButton:
                try {
                    // Shares the current recording, which on the poll path is the replaced object
                    // with the server's ids. Any exception while building or showing the dialog is
                    // logged with Utils.logException.
                    ShareDialog dlg = new ShareDialog(this, recording);
                    dlg.show();
                } catch (Exception e) {
                    Utils.logException(e);
                }
                break;
            case R.id.closeButton1:
                // Closing clears the shared current recording, stops the poll, and removes
                // savedRecording, the object originally passed in, before finishing.
                MainActivity.ikaraPlayer.currentRecording = null;
                handler.removeCallbacks(pollRunnable);
                MainActivity.instance.removeRecording(savedRecording);
                finish();
                break;
        }
    }

    /**
     * Created while the activity is constructed, so it posts to the thread that built the
     * activity.
     */
    final Handler handler = new Handler();
    /**
     * Reads upload progress that other code writes into MainActivity's static fields:
     * uploadFailed, uploadFinished, uploadStatus, uploadStatusText and uploadingRecording.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            String message = MainActivity.uploadStatusText;
            // A failure shows the last status text and stops for good, because the re-post at the
            // end is only reached in the else branch.
            if (MainActivity.uploadFailed) {
                isUploading = false;
                statusText.setText(message);
                progressBar.setVisibility(View.GONE);
                handler.removeCallbacks(pollRunnable);
            } else {
                if (MainActivity.uploadFinished) {
                    // chi lam khi cap nhat
                    if (MainActivity.uploadStatus != null && MainActivity.uploadStatus.compareTo("ERROR") == 0) {
                        progressBar.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                    } else {
                        // The recording passed in is replaced here by
                        // MainActivity.uploadingRecording, so recordingId and _id below come from
                        // that object. savedRecording still holds the original for removeRecording
                        // on close.
                        recording = MainActivity.uploadingRecording;
                        // Kept for the callback below, which uses it as the context for saving,
                        // service start and image loading.
                        final UploadRecordingActivity activity = UploadRecordingActivity.this;
                        // Clears the shared current recording before the finished recording is
                        // fetched from the server.
                        MainActivity.ikaraPlayer.currentRecording = null;
                        GetRecordingRequest request = new GetRecordingRequest();
                        request.userId = Utils.getCachedDeviceId(activity);
                        // Asks for the finished recording by the uploaded recording's recordingId,
                        // in the language from AppConstants.
                        request.recordingId = recording.recordingId;
                        request.language = AppConstants.language;


                        Call<GetRecordingResponse> response = Server.apiService.getRecording(DigitalSignature2.sign(Utils.toJson(request)));
                        response.enqueue(new Callback<GetRecordingResponse>() {
                            @Override
                            public void onResponse(Response<GetRecordingResponse> response) {
                                Log.d("ABCD", "onResponse UploadRecordingActivity");

                                GetRecordingResponse response2 = response.body();
                                // A response without a body ends the upload state and hides the
                                // spinner, but share and close stay hidden.
                                if (response2 == null) {
                                    isUploading = false;
                                    progressBar.setVisibility(View.GONE);
                                    return;
                                }

                                Recording remoteRecording = response2.recording;

                                // An "ASK4DUET" recording is looked up in
                                // GetMyAsk4DuetRecordingsFragment's list; any other type,
                                // including null, in MyRecordingFragment's list.
                                if (recording.performanceType != null && "ASK4DUET".compareTo(recording.performanceType) == 0) {
                                    for (int i = 0; i < GetMyAsk4DuetRecordingsFragment.recordings.size(); i++) {
                                        Recording localRecording = GetMyAsk4DuetRecordingsFragment.recordings.get(i);
                                        // Matches the first entry with the same _id whose status
                                        // is not already 4. It is marked 4 and given the server's
                                        // ids, URLs and owners, and the break means at most one
                                        // entry changes.
                                        if (localRecording.status != 4 && recording._id.compareTo(localRecording._id) == 0) {
                                            localRecording.status = 4;
                                            localRecording.recordingId = remoteRecording.recordingId;
                                            localRecording.onlineRecordingUrl = remoteRecording.onlineRecordingUrl;
                                            localRecording.mixedRecordingVideoUrl = remoteRecording.mixedRecordingVideoUrl;

                                            localRecording.owner = remoteRecording.owner;
                                            localRecording.owner2 = remoteRecording.owner2;
                                            // This sets the name on the owner object taken from
                                            // the response, which localRecording now shares, to
                                            // the current user's name.
                                            localRecording.owner.name = MainActivity.currentUser.name;
                                            localRecording._id = remoteRecording._id;
                                            break;
                                        }
                                    }
                                } else {
                                    // Same update as the duet branch, applied to
                                    // MyRecordingFragment's list.
                                    for (int i = 0; i < MyRecordingFragment.recordings.size(); i++) {
                                        Recording localRecording = MyRecordingFragment.recordings.get(i);
                                        if (localRecording.status != 4 && recording._id.compareTo(localRecording._id) == 0) {
                                            localRecording.status = 4;
                                            localRecording.recordingId = remoteRecording.recordingId;
                                            localRecording.onlineRecordingUrl = remoteRecording.onlineRecordingUrl;
                                            localRecording.mixedRecordingVideoUrl = remoteRecording.mixedRecordingVideoUrl;

                                            localRecording.owner = remoteRecording.owner;
                                            localRecording.owner2 = remoteRecording.owner2;
                                            localRecording.owner.name = MainActivity.currentUser.name;
                                            localRecording._id = remoteRecording._id;
                                            break;
                                        }
                                    }
                                }

                                Log.d("ABCD", " currentRecording _id" + recording._id);
                                Log.d("ABCD", "insertOrUpdateRecording UploadRecordingActivity");
                                // Utils.saveRecording receives recording while it still holds its
                                // local _id and URLs; the server values are copied in only after
                                // this call.
                                Utils.saveRecording(activity, recording);
                                // From here on, play, seek and share use the server's _id, mp3,
                                // mixed video and sub video URLs.
                                recording._id = remoteRecording._id;
                                recording.onlineMp3Recording = remoteRecording.onlineMp3Recording;
                                recording.mixedRecordingVideoUrl = remoteRecording.mixedRecordingVideoUrl;
                                recording.subVideoUrl = remoteRecording.subVideoUrl;

                                Log.d("ABCD", " currentRecording _id" + recording._id);

                                isUploading = false;
                                shareButton.setVisibility(View.VISIBLE);
                                closeButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                playButton.setVisibility(View.VISIBLE);

                                Intent serviceIntent = new Intent(activity, MusicService.class);
                                serviceIntent.setAction("vnapp.ikara.action.playuser");
                                activity.startService(serviceIntent);


                                Log.d("ABCD", "onResponse1 UploadRecordingActivity");
                                // Whether the result is a video is decided by the server's
                                // mixedRecordingVideoUrl, not the local one.
                                if (remoteRecording.mixedRecordingVideoUrl != null) {//recording is video
                                    Log.d("ABCD", "playVideoMp4 UploadRecordingActivity");
                                    MainActivity.ikaraPlayer.audioVideoPlayer.loadVideo(remoteRecording.mixedRecordingVideoUrl);
                                    // The duet view is used only when the server returned a sub
                                    // video and the recording type is "CAMERA_RECORDING".
                                    if (remoteRecording.subVideoUrl != null && "CAMERA_RECORDING".compareTo(recording.typeRecoring) == 0) {
                                        duetPlayer.setVisibility(View.VISIBLE);
                                        duetPlayer.setOnlineListener(new VideoDuetPlayer.OnlineListener() {
                                            @Override
                                            public void onVideoSize(int videoWidth, int videoHeight) {
                                                // Same sizing as on the Firebase path: the height is
                                                // scaled to the duet player's width, and the player
                                                // and videoHolder both get that size.
                                                int LCW = duetPlayer.getWidth() * videoHeight / videoWidth;
                                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                        duetPlayer.getWidth(),
                                                        LCW
                                                );
                                                duetPlayer.setLayoutParams(params);
                                                params = new LinearLayout.LayoutParams(
                                                        duetPlayer.getWidth(),
                                                        LCW
                                                );
                                                videoHolder.setLayoutParams(params);
                                            }
                                        });
                                        duetPlayer.loadVideo(remoteRecording.subVideoUrl);
                                    }
                                } else {
                                    Log.d("ABCD", "playMp3 UploadRecordingActivity");
                                    thumbnailView.setVisibility(View.VISIBLE);
                                    // Same thumbnail fallback as on the Firebase path, but based
                                    // on the server's recording; then its mp3 is loaded.
                                    if (remoteRecording.thumbnailImageUrl != null) {
                                        Picasso.with(activity).load(remoteRecording.thumbnailImageUrl).fit().centerCrop().into(thumbnailView);
                                    } else {
                                        if (remoteRecording.song.thumbnailUrl != null) {
                                            Picasso.with(activity).load(remoteRecording.song.thumbnailUrl).fit().centerCrop().into(thumbnailView);
                                        } else {
                                            Picasso.with(activity).load(R.drawable.default_picture).fit().centerCrop().into(thumbnailView);
                                        }
                                    }
                                    MainActivity.ikaraPlayer.audioVideoPlayer.loadAudio(remoteRecording.onlineMp3Recording);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                // A failed getRecording call ends the upload state and shows the
                                // error text; the buttons stay hidden.
                                isUploading = false;
                                statusText.setText(t.getLocalizedMessage());
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                    // Clearing the flag makes each update from the upload side trigger at most one
                    // getRecording request. Polling then carries on and shows status messages
                    // until uploadFailed.
                    MainActivity.uploadFinished = false;
                    handler.removeCallbacks(this);
                } else {
                    // While neither flag is set, the latest status text from the upload side is
                    // shown on each tick.
                    statusText.setText(message);
                }
                // The poll re-arms itself every 100 ms until MainActivity.uploadFailed is seen or an
                // exit path removes it. The removeCallbacks(this) just before drops any queued
                // copy, so only this one post stays pending.
                handler.postDelayed(this, 100);
            }
        }
    };


}
