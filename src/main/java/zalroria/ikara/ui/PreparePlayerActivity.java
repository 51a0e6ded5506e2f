/*
 * Runs the screen shown before a karaoke recording starts. It reads a Song or Recording from the
 * launching intent and makes sure the backing track is on local storage, and only then enables the
 * record button. When the track is missing it starts DownloadService and follows its progress
 * through a broadcast receiver, registered in onResume and unregistered in onPause. An optional
 * camera preview is switched on through a SwitchButton once camera permission is held, drawing
 * into a GLSurfaceView via the shared MainActivity.ikaraPlayer.cameraCapture. Permission results
 * return in onActivityResult under request codes 1 (storage), 3 (camera) and 4 (audio), and
 * pressing record hands off to ikaraPlayer and finishes the activity.
 */
package zalroria.ikara.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.R;
import zalroria.ikara.common.SwitchButton;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;

/**
 * Reads static state from MainActivity (instance, ikaraPlayer, currentUser, appDataPath,
 * permissionChecker) without null checks, so those must be set before this activity is launched.
 */
public class PreparePlayerActivity extends AppCompatActivity {

    GLSurfaceView cameraView;

    RelativeLayout mainLayout;
    LinearLayout topLayout;
    LinearLayout idleLayout;
    Button recordButton;
    SwitchButton cameraSwitch;
    ProgressBar progressBar;
    TextView titleText;
    TextView artistText;
    ImageView avatarImage;
    TextView statusText;
    Button toggleButton;
    Button backButton;

    LinearLayout downloadLayout;
    TextView progressText;

    /**
     * Taken from the "song" extra, or from recording.song when only a recording is passed. Later
     * code dereferences song without a null check, so the intent must supply one of the two.
     */
    Song song;
    /**
     * Non-null only for a duet. prepareAudio and the download receiver branch on this field to
     * decide whether the track belongs to the song or to the recording.
     */
    Recording recording;

    /**
     * Loops with the local bounceDown animation through their end listeners, so once started on
     * recordButton the two play in turn for as long as the view lives.
     */
    Animation blinkAnimation;

    /**
     * Guards startCamera so a preview starts at most once. It is set to true before the camera
     * call and back to false if that call throws or the camera is released in onPause, so the
     * preview can be started again.
     */
    boolean cameraStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_prepare);

        // Keeps the display awake while this screen is open, which covers a long download or
        // camera preview.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // MainActivity.instance must be non-null here; any playback it owns is stopped before the
        // session is prepared.
        MainActivity.instance.stopPlayback();

        // Define UI
        cameraView = (GLSurfaceView)findViewById(R.id.camera_view);
        mainLayout = (RelativeLayout)findViewById(R.id.zalroria_ui_prepareplayeractivity_mainlayout);
        topLayout = (LinearLayout)findViewById(R.id.zalroria_ui_prepareplayeractivity_toplayout);
        idleLayout = (LinearLayout)findViewById(R.id.zalroria_ui_prepareplayeractivity_idlelayout);
        recordButton = (Button)findViewById(R.id.zalroria_ui_prepareplayeractivity_recordsongbutton);
        cameraSwitch = (SwitchButton)findViewById(R.id.zalroria_ui_prepareplayeractivity_cameraswitch);
        progressBar = (ProgressBar)findViewById(R.id.zalroria_ui_prepareplayeractivity_progressbar);
        titleText = (TextView)findViewById(R.id.zalroria_ui_prepareplayeractivity_titletext);
        artistText = (TextView)findViewById(R.id.zalroria_ui_prepareplayeractivity_artisttext);
        avatarImage = (ImageView)findViewById(R.id.avatarImageView);
        statusText = (TextView)findViewById(R.id.zalroria_ui_prepareplayeractivity_statustext);
        toggleButton = (Button)findViewById(R.id.zalroria_ui_prepareplayeractivity_togglebutton);
        backButton = (Button)findViewById(R.id.zalroria_ui_prepareplayeractivity_backbutton);

        downloadLayout = (LinearLayout)findViewById(R.id.prepareplayeractivity_downloadlayout);
        progressText = (TextView)findViewById(R.id.prepareplayeractivity_progressText);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without RECORD_AUDIO a request with code 4 is made and this click ends. Case 4
                // in onActivityResult repeats the same songUrl swap and startRecording call once
                // permission is granted.
                if (ContextCompat.checkSelfPermission(PreparePlayerActivity.this, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                    requestPermission(Manifest.permission.RECORD_AUDIO, 4);
                    return;
                }
                else {

                    // When an originalSongUrl is present it overwrites songUrl before the recorder
                    // receives the song.
                    if (song.originalSongUrl != null)
                        song.songUrl = song.originalSongUrl;
                    startRecording();

                }
            }
        });

        // Both this button and the surrounding toggle layout switch between cameras, but only
        // while the camera switch is on and a capture object exists; otherwise a tap does nothing.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraSwitch.isChecked())
                {
                    if (MainActivity.ikaraPlayer.cameraCapture != null)
                    {
                        MainActivity.ikaraPlayer.cameraCapture.toggleCamera();
                    }
                }
            }
        });



        (( LinearLayout)findViewById(R.id.zalroria_ui_prepareplayeractivity_toggle_layout)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cameraSwitch.isChecked())
                        {
                            if (MainActivity.ikaraPlayer.cameraCapture != null)
                            {
                                MainActivity.ikaraPlayer.cameraCapture.toggleCamera();
                            }
                        }
                    }
                }
        );



        // The back button and its layout both release the shared camera before finishing, so the
        // capture device is not left held after the screen closes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.ikaraPlayer.cameraCapture != null)
                    MainActivity.ikaraPlayer.cameraCapture.releaseCamera();
                PreparePlayerActivity.this.finish();
            }
        });

        (( LinearLayout)findViewById(R.id.zalroria_ui_prepareplayeractivity_back_layout)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (MainActivity.ikaraPlayer.cameraCapture != null)
                            MainActivity.ikaraPlayer.cameraCapture.releaseCamera();
                        PreparePlayerActivity.this.finish();
                    }
                }
        );

        // Define variables for UI
        Bundle bundle = getIntent().getExtras();
        // If both extras are present, the song extra wins and the recording's own song is ignored.
        song = (Song)bundle.getSerializable("song");
        recording = (Recording)bundle.getSerializable("recording");
        if (song == null && recording != null)
             song = recording.song;

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The headset is checked once at creation. Nothing later in this class changes statusText
        // visibility, so plugging in a headset afterwards does not hide the text.
        if (am.isWiredHeadsetOn())
            statusText.setVisibility(View.INVISIBLE);
        else
            statusText.setVisibility(View.VISIBLE);

        // Show avatar
        if (MainActivity.currentUser.profileImageLink != null)
            Picasso.with(this).load(MainActivity.currentUser.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(zalroria.ikara.R.drawable.artist).into(avatarImage);
        else if (song.thumbnailUrl != null)
            Picasso.with(this).load(song.thumbnailUrl).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(zalroria.ikara.R.drawable.artist).into(avatarImage);
        else
            Picasso.with(this).load(zalroria.ikara.R.drawable.artist).fit().centerCrop().into(avatarImage);

        // Button Animation
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blinking);
        // The partner of blinkAnimation: each listener starts the other animation when its own
        // ends, giving an endless blink-then-bounce cycle on the record button.
        final Animation bounceDown = AnimationUtils.loadAnimation(this, R.anim.bouncedown);

        blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                recordButton.startAnimation(bounceDown);
            }
        });

        bounceDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recordButton.startAnimation(blinkAnimation);
            }
        });

        // Sets the initial audio-only look, matching the unchecked branch of the camera switch
        // listener: gray status text, camera view hidden and idle layout shown.
        statusText.setTextColor(Color.GRAY);

        cameraView.setVisibility(View.GONE);
        idleLayout.setVisibility(View.VISIBLE);

        // On check, the camera look is applied and the preview started only after the API-level
        // and permission gates pass. On uncheck, the light audio-only look is restored.
        cameraSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                if (isChecked)
                {
                    // Devices below API 17 (JELLY_BEAN_MR1) get an explanatory dialog instead of a
                    // preview. Closing it unchecks the switch, and the return skips the camera
                    // setup.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                    {
                        final Dialog dialog = new Dialog(PreparePlayerActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog);

                        // set the custom dialog components - texts and image
                        TextView text = (TextView) dialog.findViewById(R.id.dialog_confirm_textview1);
                        text.setText("Chức năng thu hình chỉ hỗ trợ cho hệ điều hành Android 4.2 trở lên. Vui lòng nâng cấp hệ điều hành của thiết bị.");

                        Button btnOk = (Button) dialog.findViewById(R.id.dialog_btn_ok);
                        // Only one visible button is used: the OK button is hidden and the switch
                        // button is relabelled as close.
                        btnOk.setVisibility(View.GONE);

                        Button btnSwitch = (Button)dialog.findViewById(R.id.dialog_btn_switch);

                        btnSwitch.setText(R.string.btn_close);
                        btnSwitch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cameraSwitch.setChecked(false);
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                        return;
                    }
                    // Returning here leaves the look unchanged. When permission is granted, case 3
                    // in onActivityResult applies the same camera look and calls startCamera
                    // itself.
                    if (ContextCompat.checkSelfPermission(PreparePlayerActivity.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermission(Manifest.permission.CAMERA, 3);
                        return;
                    }


                    // Camera mode uses a dark gradient, white text and white button selectors so
                    // the controls stay visible over the preview.
                    topLayout.setBackgroundResource(R.drawable.gradient_gray_slow_to_dark_slow);
                    mainLayout.setBackgroundResource(R.drawable.layer);

                    backButton.setBackgroundResource(R.drawable.backbutton_selector_white);
                    toggleButton.setBackgroundResource(R.drawable.togglebutton_selector_white);


                    titleText.setTextColor(Color.WHITE);
                    artistText.setTextColor(Color.WHITE);
                    cameraView.setVisibility(View.VISIBLE);
                    idleLayout.setVisibility(View.GONE);

                    statusText.setTextColor(Color.WHITE);
                    progressText.setTextColor(Color.WHITE);
                    // Does nothing if a preview is already running, because startCamera checks
                    // cameraStarted.
                    startCamera();
                }
                else
                {
                    // The preview view is hidden here, but the camera is not released; release
                    // happens in onPause, the back handlers and startRecording.
                    titleText.setTextColor(ContextCompat.getColor(PreparePlayerActivity.this, R.color.orange));
                    artistText.setTextColor(ContextCompat.getColor(PreparePlayerActivity.this, R.color.black));

                    backButton.setBackgroundResource(R.drawable.backbutton_selector);
                    toggleButton.setBackgroundResource(R.drawable.togglebutton_selector);
                    topLayout.setBackgroundColor(Color.WHITE);
                    mainLayout.setBackgroundColor(Color.TRANSPARENT);
                    statusText.setTextColor(Color.GRAY);
                    progressText.setTextColor(Color.GRAY);
                    cameraView.setVisibility(View.GONE);
                    idleLayout.setVisibility(View.VISIBLE);
                }
            }
        });


        // Define UI ends

        titleText.setText(song.songName);
        artistText.setText(song.singerName);

        // Stays disabled until prepareAudio finds a local track or the download receiver reports
        // success.
        recordButton.setEnabled(false);

        // Prepare song
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // prepareAudio runs now only if storage permission is already held. Otherwise it runs
            // from case 1 of onActivityResult after a grant. On denial the record button stays
            // disabled.
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
        } else {
            prepareAudio();
        }
    }

    /**
     * PermissionsActivity is launched only when permissionChecker reports the permission as
     * missing. If it is already held, nothing happens and no result reaches onActivityResult for
     * this code.
     */
    public final void requestPermission (String permission, int permissionId)
    {
        if (MainActivity.permissionChecker.lacksAnyPermission(permission))
        {
            PermissionsActivity.start(this, permissionId, permission);
        }
    }

    /**
     * Each successful start creates a new video file and stores its path in
     * ikaraPlayer.localVideoPath before the preview is attached to cameraView. Any exception,
     * including a null cameraCapture, clears the flag and shows a toast, so a later attempt can
     * retry.
     */
    final void startCamera() {
        if (!cameraStarted) {
            try {
                cameraStarted = true;
                MainActivity.ikaraPlayer.localVideoPath = IkaraPlayer.createVideoFile().getPath();
                MainActivity.ikaraPlayer.cameraCapture.startPreview(MainActivity.ikaraPlayer.localVideoPath, cameraView);
            } catch (Exception ex) {
                cameraStarted = false;
                Utils.showToast(this, "Camera không thể truy cập");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cases match the codes passed to requestPermission: 1 for storage, 3 for camera and 4
        // for audio recording.
        switch (requestCode)
        {
            case 1: {
                if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {

                    prepareAudio();
                }
                break;
            }
            case 3: { //CAMERA_OPEN
                if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
                    // Applies the camera look directly, as the switch listener's checked branch
                    // does, and starts the preview.
                    cameraSwitch.setChecked(true);
                    cameraView.setVisibility(View.VISIBLE);
                    idleLayout.setVisibility(View.GONE);
                    statusText.setTextColor(Color.WHITE);
                    topLayout.setBackgroundResource(R.drawable.gradient_gray_slow_to_dark_slow);
                    mainLayout.setBackgroundResource(R.drawable.layer);
                    backButton.setBackgroundResource(R.drawable.backbutton_selector_white);
                    toggleButton.setBackgroundResource(R.drawable.togglebutton_selector_white);
                    titleText.setTextColor(Color.WHITE);
                    artistText.setTextColor(Color.WHITE);
                    progressText.setTextColor(Color.WHITE);
                    startCamera();
                }
               else
                {
                    // On denial the light audio-only look is restored and the switch is unchecked,
                    // so the UI does not show camera mode without a preview.
                    titleText.setTextColor(ContextCompat.getColor(this, R.color.orange));
                    artistText.setTextColor(ContextCompat.getColor(this, R.color.black));
                    topLayout.setBackgroundColor(Color.WHITE);
                    mainLayout.setBackgroundColor(Color.TRANSPARENT);
                    backButton.setBackgroundResource(R.drawable.backbutton_selector);
                    toggleButton.setBackgroundResource(R.drawable.togglebutton_selector);
                    cameraSwitch.setChecked(false);
                    statusText.setTextColor(Color.GRAY);
                    progressText.setTextColor(Color.GRAY);
                    cameraView.setVisibility(View.GONE);
                    idleLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            // Performs the same songUrl swap and startRecording as a record click that already
            // holds permission.
            case 4: { //RECORD_AUDIO
                if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
                    if (song.originalSongUrl != null)
                        song.songUrl = song.originalSongUrl;
                    startRecording();
                }
                break;
            }
        }
    }

    /**
     * Takes one of four paths: solo or ask-for-duet (recording null) versus duet, each split on
     * whether pitchShift is zero. Every path either finds a local file and enables record at once,
     * or hides the record button, shows downloadLayout and starts DownloadService, whose
     * broadcasts finish the job in downloadReceiver. The "type" extra is 0 for a song and 1 for a
     * recording.
     */
    private void prepareAudio() {
        if (recording == null) { // Ask4Duet, Solo
            // With no pitch shift, an existing localSongUrl file makes the song ready immediately.
            if (song.pitchShift == 0) {
                if (song.localSongUrl != null && Utils.fileExists(song.localSongUrl)) {
                    progressBar.setProgress(100);
                    recordButton.setEnabled(true);
                    recordButton.startAnimation(blinkAnimation);
                } else
                {

                    // Falls back to the cached file appDataPath + "tempYoutubeMP3/" + _id +
                    // ".mp3"; when found, it becomes localSongUrl.
                    boolean isHaveFavorite = false;
                    if (Utils.fileExists(MainActivity.appDataPath + "tempYoutubeMP3/" + song._id + ".mp3"))
                    {
                        song.localSongUrl = MainActivity.appDataPath + "tempYoutubeMP3/" + song._id + ".mp3";

                        // Sets isHaveFavorite when any favorite song has the same _id; null
                        // entries are skipped.
                        for(int i=0;i<FavoriteFragment.favoriteSongs.size();i++)
                            if(FavoriteFragment.favoriteSongs.get(i)!=null && FavoriteFragment.favoriteSongs.get(i)._id == song._id) {
                                isHaveFavorite = true;
                                break;
                            }

                        // For a song that is not a favorite, it is marked DOWNLOADED, matching
                        // entries in SearchFragment.songs get the same path and status, and
                        // ikaraPlayer opens the song screen and the main profile.
                        if (!isHaveFavorite)
                        {
                            song.localSongUrl = MainActivity.appDataPath + "tempYoutubeMP3/" + song._id + ".mp3";
                            song.status = Song.DOWNLOADED;

                            for(int i=0;i<SearchFragment.songs.size();i++)
                                if(SearchFragment.songs.get(i)!=null && SearchFragment.songs.get(i)._id == song._id) {
                                    SearchFragment.songs.get(i).localSongUrl = MainActivity.appDataPath + "tempYoutubeMP3/" + song._id + ".mp3";
                                    SearchFragment.songs.get(i).status = Song.DOWNLOADED;

                                }
                            MainActivity.ikaraPlayer.openSongScreen(song, true);
                            MainActivity.ikaraPlayer.showMainProfile();
                        }

                        // Both the favorite and non-favorite cases end ready to record, and the
                        // return skips starting a download.
                        progressBar.setProgress(100);
                        recordButton.setEnabled(true);
                        recordButton.startAnimation(blinkAnimation);

                        return;
                    }


                    // The record button stays hidden until downloadReceiver gets a result=true
                    // broadcast and makes it visible again.
                    recordButton.setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);

                    // Start downloading service
                    Intent msgIntent = new Intent(this, DownloadService.class);
                    msgIntent.putExtra("urlpath", song.songUrl);
                    msgIntent.putExtra("songid", "" + song._id);
                    msgIntent.putExtra("song", song);
                    msgIntent.putExtra("type", 0);
                    startService(msgIntent);
                }
            }
            else {
                // Shifted tracks use a "#" + pitchShift suffix. For example, _id 42 with
                // pitchShift 2 looks for tempYoutubeMP3/42#2.mp3.
                if (Utils.fileExists(MainActivity.appDataPath + "tempYoutubeMP3/" + song._id + "#" + song.pitchShift + ".mp3")) {
                    song.localSongUrl = MainActivity.appDataPath + "tempYoutubeMP3/" + song._id + "#" + song.pitchShift + ".mp3";

                    progressBar.setProgress(100);
                    recordButton.setEnabled(true);
                    recordButton.startAnimation(blinkAnimation);
                } else {
                    recordButton.setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);

                    // Start downloading service
                    Intent msgIntent = new Intent(this, DownloadService.class);
                    msgIntent.putExtra("urlpath", song.songUrl);
                    // The id sent to the service carries the same "#" + pitchShift suffix, "42#2"
                    // in the example above, so a shifted download is kept apart from the unshifted
                    // one.
                    msgIntent.putExtra("songid", "" + song._id + "" + "#" + song.pitchShift);
                    msgIntent.putExtra("song", song);
                    msgIntent.putExtra("type", 0);
                    startService(msgIntent);
                }
            }
        }
        else { // Duet
            // A duet is ready at once when the song has a localSongUrl and the recording's
            // localDuetSongUrl file exists.
            if (recording.song.pitchShift == 0) {
                if (recording.song.localSongUrl != null && Utils.fileExists(recording.localDuetSongUrl)) {
                    progressBar.setProgress(100);
                    recordButton.setEnabled(true);
                    recordButton.startAnimation(blinkAnimation);
                } else {
                    // Falls back to the cached file appDataPath + "beatforduet/" + recordingId +
                    // ".mp3", which becomes localDuetSongUrl.
                    if (Utils.fileExists(MainActivity.appDataPath + "beatforduet/" + recording.recordingId + ".mp3")) {
                        recording.localDuetSongUrl = MainActivity.appDataPath + "beatforduet/" + recording.recordingId + ".mp3";
                        progressBar.setProgress(100);
                        recordButton.setEnabled(true);
                        recordButton.startAnimation(blinkAnimation);
                        return;
                    }

                    recordButton.setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);

                    // Start downloading service
                    Intent msgIntent = new Intent(this, DownloadService.class);
                    // A duet downloads the recording's onlineMp3Recording, not the song URL, and
                    // passes the recording itself with type 1.
                    msgIntent.putExtra("urlpath", recording.onlineMp3Recording);
                    msgIntent.putExtra("songid", "" + recording.recordingId);
                    msgIntent.putExtra("recording", recording);
                    msgIntent.putExtra("type", 1);
                    startService(msgIntent);
                }
            }
            else {
                // A pitch-shifted duet looks for the same beatforduet file name as an unshifted
                // one; only the id extra sent to the service differs.
                if (Utils.fileExists(MainActivity.appDataPath + "beatforduet/" + recording.recordingId + ".mp3")) {
                    recording.localDuetSongUrl = MainActivity.appDataPath + "beatforduet/" + recording.recordingId + ".mp3";
                    progressBar.setProgress(100);
                    recordButton.setEnabled(true);
                    recordButton.startAnimation(blinkAnimation);
                    return;
                }

                recordButton.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);

                // Start downloading service
                Intent msgIntent = new Intent(this, DownloadService.class);
                msgIntent.putExtra("urlpath", recording.onlineMp3Recording);
                msgIntent.putExtra("songid", recording.recordingId + recording.song.pitchShift);
                msgIntent.putExtra("recording", recording);
                msgIntent.putExtra("type", 1);
                startService(msgIntent);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Receives DownloadService broadcasts on this action only while resumed. Broadcasts sent
        // while the activity is paused are not received here.
        registerReceiver(downloadReceiver, new IntentFilter("zalroria.ikara.downloadservices"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. The camera is released and cameraStarted is
        // cleared, so a later switch toggle or permission grant can start a new preview.
        unregisterReceiver(downloadReceiver);
        if (MainActivity.ikaraPlayer.cameraCapture != null)
            MainActivity.ikaraPlayer.cameraCapture.releaseCamera();
        cameraStarted = false;
    }


    /**
     * Reads progress, result, path and error from each broadcast. A progress of -1 means failure
     * and opens an error dialog, result=true means the file at path is ready, and any other
     * broadcast is a progress update.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int progress = bundle.getInt("progress");
                boolean result = bundle.getBoolean("result");
                final String path = bundle.getString("path");
                final String error = bundle.getString("error");

                // On failure the record button stays hidden. Closing the dialog deletes the file
                // at path; the OK button has the same handler but is hidden.
                if (progress == -1)
                {
                    final Dialog dialog = new Dialog(PreparePlayerActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog);

                    // set the custom dialog components - texts and image
                    TextView text = (TextView) dialog.findViewById(R.id.dialog_confirm_textview1);
                    text.setText(error);

                    Button btnOk = (Button) dialog.findViewById(R.id.dialog_btn_ok);
                    btnOk.setVisibility(View.GONE);
                    btnOk.setOnClickListener
                            (
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Utils.deleteFile(path);
                                }
                            }
                            );

                    Button btnSwitch = (Button)dialog.findViewById(R.id.dialog_btn_switch);

                    btnSwitch.setText(PreparePlayerActivity.this.getString(R.string.btn_close));
                    btnSwitch.setOnClickListener
                            (
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    dialog.dismiss();
                                    Utils.deleteFile(path);
                                }
                            }
                            );

                    dialog.show();
                    return;
                }

                // Restores the record button and stores the downloaded path on the song or on the
                // recording. This uses the same recording-null test as prepareAudio, so the path
                // matches the kind of download that was started.
                if (result) {
                    recordButton.setVisibility(View.VISIBLE);
                    downloadLayout.setVisibility(View.GONE);
                    progressBar.setProgress(100);
                    recordButton.setEnabled(true);
                    recordButton.startAnimation(blinkAnimation);

                    if (recording == null) {
                        song.localSongUrl = path;
                        song.status = Song.DOWNLOADED;
                    }
                    else {
                        recording.localDuetSongUrl = path;
                    }
                }
                else {
                    // Shows the same percentage on the progress bar and in progressText, e.g. 40
                    // sets the bar to 40 and appends "40%".
                    progressBar.setProgress(progress);
                    progressText.setText("Đang chuẩn bị phòng thu " + progress + "%");
                }
            }
        }
    };

    /**
     * Pauses the preview, then picks "CAMERA_RECORDING" or "AUDIO_RECORDING" from the switch state
     * and passes it to ikaraPlayer.
     */
    final void startRecording() {
        // Pause video and prepare for recording
        if (MainActivity.ikaraPlayer.cameraCapture != null)
            MainActivity.ikaraPlayer.cameraCapture.pauseCamera();
        String recordingMode =  "AUDIO_RECORDING";
        if (cameraSwitch.isChecked())
            recordingMode =  "CAMERA_RECORDING";

        // Dispatches on ikaraPlayer.performanceType: SOLO opens the recording screen, ASK4DUET
        // starts the song recording screen, and DUET clears the recording's vocalUrl before
        // starting its screen. If none matches, no screen opens, but the camera is still released
        // and the activity finishes.
        if (MainActivity.ikaraPlayer.performanceType == "SOLO")
            MainActivity.ikaraPlayer.openRecordingScreen(song, true, recordingMode);
        if (MainActivity.ikaraPlayer.performanceType == "ASK4DUET")
            MainActivity.ikaraPlayer.startSongRecordingScreen(song, recordingMode);
        if (MainActivity.ikaraPlayer.performanceType == "DUET") {
            recording.vocalUrl = null;
            MainActivity.ikaraPlayer.startRecordingScreen(recording, recordingMode);
        }

        if (MainActivity.ikaraPlayer.cameraCapture != null)
            MainActivity.ikaraPlayer.cameraCapture.releaseCamera();

        finish();
    }

    /**
     * The super call already finishes the activity; the shared camera is also released so it is
     * not held after leaving.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (MainActivity.ikaraPlayer.cameraCapture != null)
            MainActivity.ikaraPlayer.cameraCapture.releaseCamera();

        finish();
    }

}
