/*
 * Runs the karaoke player screen against the shared MainActivity.ikaraPlayer, branching on its
 * mode: plain playback, live recording of a song or duet, and editing a finished take. onCreate
 * binds the views and starts the mode's action on ikaraPlayer. startPlayback, which the countdown
 * calls when it reaches zero, wires the progress listeners, seek bar and lyrics; in edit mode it
 * also wires the effect bars, the delay buttons, the video layout and, on the camera API path, an
 * ffmpeg remux of camera takes. togglePlayback, confirmExit and finishWithRecordingCheck route
 * play/pause and leaving through the same mode tests, and a running recorder opens
 * RecordingOptionDialog instead of closing the screen. Flags such as converting, countingDown,
 * controlsVisible, delayChecked and backgroundAnimating are shared by these listeners and decide
 * what a tap does, while a main-thread handler swaps the background image every 10 seconds when
 * animation is on.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import co.ikara.nativelib.AudioPlayAndRecord;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.CameraCapture;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.MultiAudioPlayer;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetSongRequest;
import zalroria.ikara.serializable.GetSongResponse;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.lyrics.KaraokeDisplay;

/**
 * The activity is its own click listener for the play/pause button and its container, both routed
 * to togglePlayback. It also receives the exo player view's controller visibility changes, which
 * it ignores.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener,
        PlaybackControlView.VisibilityListener {

    /**
     * Mode codes compared against MainActivity.ikaraPlayer.mode. They are public static ints that
     * are not final, so any code can reassign them. MODE_RECORDING is the edit screen for a
     * finished take: it plays the take back and shows the effect bars, delay buttons and upload
     * button.
     */
    public static int MODE_PLAYBACK = 0;
    public static int MODE_RECORDING = 2;
    public static int MODE_IDLE = 3;
    public static int MODE_DUET = 4;
    /**
     * In MODE_DUET onCreate calls startSongRecording with the current song, and in
     * MODE_RECORDED_SONG it calls startDuetRecording with the current recording. Both modes hide
     * the lyrics button and keep the background still.
     */
    public static int MODE_RECORDED_SONG = 5;

    private TextView currentTimeText;
    private TextView durationText;
    private ImageButton playPauseButton;
    private LinearLayout playPauseContainer;
    /**
     * Kept in a field because SharedPreferences holds registered change listeners only weakly, so
     * an anonymous listener with no other reference could be collected and stop firing. It is
     * registered only in the edit branch of startPlayback, and a change to any key reapplies the
     * lyric style.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private SeekBar progressBar;
    /**
     * Formatted current position, rewritten on every progress tick just before it is shown in
     * currentTimeText.
     */
    private String currentTimeString = null;
    private SharedPreferences preferences =null;

    /**
     * The number_of_lyric_lines value seen by the previous applyLyricStyle call. It is null until
     * the first call, so that call only records the value and never resets the karaoke display;
     * later calls reset it when the value has changed.
     */
    private String lastLyricLines = null;

    // title bar
    RelativeLayout topBar;

    // control bar
    private Button delayIncreaseButton;
    private Button delayDecreaseButton;
    private TextView delayText;

    private SeekBar musicVolumeBar;
    private TextView musicVolumeText;
    private SeekBar vocalVolumeBar;
    private TextView vocalVolumeText;
    private SeekBar echoBar;
    private TextView echoText;
    private SeekBar trebleBar;
    private TextView trebleText;
    private SeekBar bassBar;
    private TextView bassText;

    GLSurfaceView glSurfaceView;
    SurfaceView surfaceView;
    SimpleExoPlayerView exoPlayerView;
    RelativeLayout duetContainer;
    /**
     * True from startCountdown until the count reaches zero. While it is set, the touch listener
     * on the lyric areas ignores taps, so the controls and top bar stay hidden during the
     * countdown.
     */
    boolean countingDown;
    private TextView hintText;

    private TextView countdownText;
    private RelativeLayout controlsLayout;
    private ScrollView lyricsScrollView;
    private TextView textLyricsView;
    private ScrollView textLyricsScrollView;
    RelativeLayout rootLayout;
    public RelativeLayout contentLayout;
    /**
     * Tracks whether controlsLayout and the top bar are shown. The tap handlers flip it together
     * with both views' visibility, so it must be kept in step whenever code shows or hides the
     * controls directly.
     */
    private boolean controlsVisible = true;
    public RelativeLayout countdownLayout;
    /**
     * Next number shown by the countdown. Each tick shows it and then decrements it, so the screen
     * reads 3, 2, 1, 0 and the value ends at -1 after the tick that starts playback.
     */
    int countdownValue = 3;
    /**
     * Kept so onDestroy can cancel a countdown that is still running.
     */
    private Timer countdownTimer;
    Button lyricsButton;
    private TextView placeholderText;
    private Button actionButton;
    public LinearLayout lyricsLayout;
    public KaraokeDisplay karaokeDisplay;

    private ImageView backgroundImageView;
    private Bitmap backgroundBitmap;
    private File[] backgroundFiles = null;
    /**
     * Created while the activity is constructed on the main thread, so its posts run on the main
     * looper. It schedules the background swap runnable.
     */
    final Handler uiHandler = new Handler();
    Runnable backgroundRunnable;
    /**
     * Gate that ChangeBackgroundImageRunnable checks before each swap; clearing it ends the
     * 10-second cycle at its next tick. It starts true, but onCreate clears it for live recording,
     * duet and edit modes, and finishWithRecordingCheck clears it on the way out.
     */
    private boolean backgroundAnimating = true;
    /**
     * Checked by the recorder callbacks in startPlayback. While it is true, onPause clears
     * wasPlaying and onStop leaves playback alone.
     */
    boolean inBackground;
    /**
     * Set by the recorder's onPause when the screen is in the foreground, and consumed by its
     * onStop, which then clears it and stops ikaraPlayer playback.
     */
    boolean wasPlaying = false;
    /**
     * True while the ffmpeg remux of a camera take runs. While set, confirmExit offers only Cancel
     * and the upload button ignores taps. The remux's success, failure and finish callbacks clear
     * it.
     */
    private boolean converting = false;
    /**
     * False until the delay dialog has been answered once. Until then either delay button opens
     * showDelayDialog instead of changing the delay, and both of the dialog's buttons set it.
     */
    boolean delayChecked;
    /** Set when the delay dialog's OK opens the delay check screen; the next resume clears it. */
    boolean delayCheckOpened;
    TextView progressText;
    /**
     * Plays the partner video in duet edits. Its surfaceView is moved into duetContainer before
     * loadVideo, and onDestroy releases it.
     */
    VideoDuetPlayerEdit duetPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // FLAG_KEEP_SCREEN_ON keeps the display on during long playback and the countdown, for as
        // long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        topBar = (RelativeLayout) findViewById(R.id.title_bar);
        TextView title = (TextView) findViewById(R.id.tv_title);

        Utils.restartAppIfNeeded(this);
        String songName;
        // The title prefers the current recording's song. Without one, currentSong must be
        // non-null here, or this line throws.
        if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.song != null) {
            songName = MainActivity.ikaraPlayer.currentRecording.song.songName;
        } else {
            songName = MainActivity.ikaraPlayer.currentSong.songName;
        }
        title.setText(songName);

        lyricsButton = (Button) findViewById(R.id.lyrics_button);
        lyricsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog shows currentSong even when a recording is current.
                new LyricViewDialog(PlayerActivity.this, MainActivity.ikaraPlayer.currentSong).show();
            }
        });

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.rl_backbutton);
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        Button backButton = (Button) findViewById(R.id.btt_backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        countdownLayout = (RelativeLayout) findViewById(R.id.countdown_layout);
        backgroundImageView = (ImageView) findViewById(R.id.background);
        controlsLayout = (RelativeLayout) findViewById(R.id.controls_layout);
        countdownText = (TextView) findViewById(R.id.countdown_text);
        actionButton = (Button) findViewById(R.id.action_button);
        textLyricsScrollView = (ScrollView) findViewById(R.id.text_scrollview);
        textLyricsView = (TextView) findViewById(R.id.text_lyrics);
        lyricsLayout = (LinearLayout) findViewById(R.id.lyrics_layout);
        karaokeDisplay = new KaraokeDisplay();
        karaokeDisplay.attachViews(this,lyricsLayout);

        // set up progress bar interface
        currentTimeText = (TextView) findViewById(R.id.currentTimeText);
        durationText = (TextView) findViewById(R.id.durationText);
        progressBar = (SeekBar) findViewById(R.id.progress_bar);
        // Below API 23 the progress bar gets new params with a -10 dp top margin, pulling it up
        // over the view above. From M on, the params from the layout file are kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.setMargins(0, Utils.dpToPx(this, -10), 0, 0);
            progressBar.setLayoutParams(layoutParams2);
        }

        placeholderText = (TextView) findViewById(R.id.placeholder_text);
        lyricsScrollView = (ScrollView) findViewById(R.id.effects_scrollview);

        // video player
        glSurfaceView = (GLSurfaceView) findViewById(R.id.glsurfaceview);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        hintText = (TextView) findViewById(R.id.hint_tv);
        delayText = (TextView) findViewById(R.id.delay_value);

        delayDecreaseButton = (Button) findViewById(R.id.delay_decrease_button);
        musicVolumeBar = (SeekBar) findViewById(R.id.music_volume_seekbar);
        musicVolumeText = (TextView) findViewById(R.id.percent_music);
        vocalVolumeBar = (SeekBar) findViewById(R.id.vocal_volume_seekbar);
        vocalVolumeText = (TextView) findViewById(R.id.percent_vocal);
        echoBar = (SeekBar) findViewById(R.id.echo_seekbar);
        echoText = (TextView) findViewById(R.id.percent_echo);
        trebleBar = (SeekBar) findViewById(R.id.treble_seekbar);
        trebleText = (TextView) findViewById(R.id.percent_treble);
        bassBar = (SeekBar) findViewById(R.id.bass_seekbar);
        bassText = (TextView) findViewById(R.id.percent_bass);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause_button);
        playPauseContainer = (LinearLayout) findViewById(R.id.play_pause_container);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        exoPlayerView = (SimpleExoPlayerView) findViewById(R.id.exoplayerview);
        // The listener callback, onVisibilityChange, is empty, so showing or hiding the exo
        // controller changes nothing else on screen.
        exoPlayerView.setControllerVisibilityListener(this);
        exoPlayerView.requestFocus();

        duetContainer = (RelativeLayout) findViewById(R.id.glSurfaceViewContainer);
        progressText = (TextView) findViewById(R.id.in_progress_tv);

        // Shared by the karaoke layout and the text scroll view. It acts only on ACTION_DOWN, so a
        // whole gesture toggles the controls once, and it returns false so the touch still reaches
        // the view and the text can scroll. Taps are ignored while counting down.
        View.OnTouchListener onClickWebView = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!countingDown && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!controlsVisible) {
                        controlsLayout.setVisibility(View.VISIBLE);
                        controlsVisible = true;
                        topBar.setVisibility(View.VISIBLE);
                    } else if (controlsVisible) {
                        controlsLayout.setVisibility(View.GONE);
                        controlsVisible = false;
                        topBar.setVisibility(View.INVISIBLE);
                    }
                }
                return false;
            }
        };

        duetPlayer = new VideoDuetPlayerEdit(this);

        // Created for every mode but scheduled only in the plain playback branch below; it reposts
        // itself while backgroundAnimating is true.
        backgroundRunnable = new ChangeBackgroundImageRunnable(this,this);

        // add touch handler to scroll lyrics
        lyricsLayout.setOnTouchListener(onClickWebView);
        textLyricsScrollView.setOnTouchListener(onClickWebView);
        // The same toggle for taps on the text itself. This listener does not test countingDown.
        textLyricsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!controlsVisible) {
                    controlsLayout.setVisibility(View.VISIBLE);
                    controlsVisible = true;
                    topBar.setVisibility(View.VISIBLE);
                } else if (controlsVisible){
                    controlsLayout.setVisibility(View.GONE);
                    controlsVisible = false;
                    topBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        // ikaraPlayer gets this activity before the mode blocks below start playback or recording
        // through it.
        MainActivity.ikaraPlayer.setActivity(this);

        // These four blocks test disjoint combinations of mode and recording, so at most one runs.
        // Edit mode, MODE_RECORDING, is handled by the block after them.
        if (MainActivity.ikaraPlayer.mode == MODE_PLAYBACK && MainActivity.ikaraPlayer.recording) {
            MainActivity.ikaraPlayer.playSong(MainActivity.ikaraPlayer.currentSong, MainActivity.ikaraPlayer.recording);
            backgroundAnimating = false;
        }

        if (MainActivity.ikaraPlayer.mode == MODE_DUET) {
            lyricsButton.setVisibility(View.GONE);
            MainActivity.ikaraPlayer.startSongRecording(MainActivity.ikaraPlayer.currentSong, MainActivity.ikaraPlayer.recordingType);
            backgroundAnimating = false;
        }

        if (MainActivity.ikaraPlayer.mode == MODE_RECORDED_SONG) {
            lyricsButton.setVisibility(View.GONE);
            MainActivity.ikaraPlayer.startDuetRecording(MainActivity.ikaraPlayer.currentRecording, MainActivity.ikaraPlayer.recordingType);
            backgroundAnimating = false;
        }

        // Plain playback without recording is the only mode that animates the background. The
        // first swap comes after 10000 ms, and removeCallbacks before posting leaves only one
        // queued copy. The countdown overlay is removed and controlsVisible starts false.
        if (MainActivity.ikaraPlayer.mode == MODE_PLAYBACK && !MainActivity.ikaraPlayer.recording) {
            MainActivity.ikaraPlayer.playSong(MainActivity.ikaraPlayer.currentSong, MainActivity.ikaraPlayer.recording);
            try {
                backgroundAnimating = true;
                if (preferences.getBoolean("enable_animated_background", true)) {
                    uiHandler.removeCallbacks(backgroundRunnable);
                    uiHandler.postDelayed(backgroundRunnable, 10000);
                } else {
                    uiHandler.removeCallbacks(backgroundRunnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            controlsVisible = false;
            countdownLayout.setVisibility(View.GONE);
        }

        // Edit mode plays the finished take through playRecording and shows the effects panel. The
        // control strip gets a fixed height of 120 raw pixels, not dp, and both it and the content
        // are laid out above effects_scrollview.
        if (MainActivity.ikaraPlayer.mode == MODE_RECORDING) {
            lyricsButton.setVisibility(View.GONE);
            backgroundAnimating = false;
            playPauseButton.setBackgroundResource(R.drawable.pause);
            MainActivity.ikaraPlayer.playRecording(MainActivity.ikaraPlayer.currentRecording);
            topBar.setVisibility(View.VISIBLE);
            controlsLayout.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, 120);
            topParams.addRule(RelativeLayout.ABOVE, R.id.effects_scrollview);
            controlsLayout.setLayoutParams(topParams);

            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams
                    .MATCH_PARENT);
            contentParams.addRule(RelativeLayout.ABOVE, R.id.effects_scrollview);
            contentLayout.setLayoutParams(contentParams);
            lyricsScrollView.setVisibility(View.VISIBLE);

        } else if (MainActivity.ikaraPlayer.currentRecording != null && "CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording
                .typeRecoring) == 0) {
            glSurfaceView.setVisibility(View.VISIBLE);
            MainActivity.ikaraPlayer.cameraCapture.startPreview(MainActivity.ikaraPlayer.localVideoPath, glSurfaceView);
            // The width keeps the preview's aspect at a 160 dp height, multiplying before
            // dividing. For example, with a 640x480 preview and 160 dp = 320 px, the width is
            // 320*640/480 = 426 px. previewHeight must be non-zero.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    Utils.dpToPx(this, 160) * MainActivity.ikaraPlayer.cameraCapture.previewWidth / MainActivity.ikaraPlayer
                            .cameraCapture.previewHeight, Utils.dpToPx(this, 160));
            // The preview sits in the top-right corner, 50 dp from the top and 20 dp from the
            // right edge.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(0, Utils.dpToPx(this, 50), Utils.dpToPx(this, 20), 0);
            glSurfaceView.setLayoutParams(params);
        }
    }

    /**
     * Picks the exit path from mode and state. An edit screen in mid-conversion cannot be left,
     * since only Cancel is offered. An edit screen otherwise asks before discarding. A live
     * recording that has a vocal URL goes through finishWithRecordingCheck, and anything else
     * stops playback and finishes at once.
     */
    final void confirmExit() {
        if (MainActivity.ikaraPlayer.mode == PlayerActivity.MODE_RECORDING && converting) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_delete_recording);
            final TextView editText = (TextView) dialog.findViewById(R.id.dialog_text);
            editText.setText(getString(R.string.confirm_exit_while_converting));
            final Button okButton = (Button) dialog.findViewById(R.id.dialog_exit);
            // The exit button is hidden, so this dialog can only be dismissed while the remux
            // runs.
            okButton.setVisibility(View.GONE);

            final Button cancelButton = (Button) dialog.findViewById(R.id.dialog_cancel);
            cancelButton.setText(getString(R.string.cancel_text));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (MainActivity.ikaraPlayer.mode == PlayerActivity.MODE_RECORDING && !converting) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_delete_recording);
            final TextView editText = (TextView) dialog.findViewById(R.id.dialog_text);
            editText.setText(getString(R.string.confirm_exit_recording_text));
            final Button okButton = (Button) dialog.findViewById(R.id.dialog_exit);
            okButton.setText(getString(R.string.ok_caps_lock));
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears currentRecording after stopping, so ikaraPlayer no longer holds the
                    // edited take once this screen closes.
                    MainActivity.ikaraPlayer.stopPlayback();
                    MainActivity.ikaraPlayer.currentRecording = null;
                    finish();
                    dialog.dismiss();
                }
            });
            final Button cancelButton = (Button) dialog.findViewById(R.id.dialog_cancel);
            cancelButton.setText(getString(R.string.cancel_caps_lock));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if ((MainActivity.ikaraPlayer.mode == PlayerActivity.MODE_PLAYBACK ||
                MainActivity.ikaraPlayer.mode == PlayerActivity.MODE_DUET ||
                MainActivity.ikaraPlayer.mode == PlayerActivity.MODE_RECORDED_SONG)
                && MainActivity.ikaraPlayer.recording && MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.vocalUrl != null ) {
            // finishWithRecordingCheck may open the recording options dialog rather than close the
            // screen, if the recorder is still running.
            finishWithRecordingCheck();
        } else {
            MainActivity.ikaraPlayer.stopPlayback();
            finish();
        }
    }

    /**
     * Stops a live recording. The audio recorder is stopped first if it runs. A camera take is
     * ended in two steps: stopRecording now, and when the OnlineListener set right after is
     * notified, it finishes the camera file, hides the preview and calls
     * ikaraPlayer.finishRecording. The hint is hidden in every case.
     */
    public final void stopPlayback() {
        // playback a recording -> stop it
        if (MainActivity.ikaraPlayer.audioRecorder != null && MainActivity.ikaraPlayer.audioRecorder.isRunning()) {
            MainActivity.ikaraPlayer.audioRecorder.stop();
        }

        if (MainActivity.ikaraPlayer.currentRecording != null && "CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording
                .typeRecoring) == 0 && MainActivity.ikaraPlayer.cameraCapture != null) {
            MainActivity.ikaraPlayer.cameraCapture.stopRecording();
            MainActivity.ikaraPlayer.cameraCapture.setOnlineListener(new CameraCapture.OnlineListener() {
                @Override
                public final void onFinished() {
                    MainActivity.ikaraPlayer.cameraCapture.finishRecording();
                    // The view change is posted with runOnUiThread, so it happens on the main
                    // thread whichever thread calls onFinished.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            glSurfaceView.setVisibility(View.GONE);
                        }
                    });
                    MainActivity.ikaraPlayer.finishRecording();
                }
            });
        }

        hideHint();
    }

    /**
     * Told when the camera has closed the video of a take the user chose to keep (confirmed) or
     * to drop. A kept take is then saved like any finished take.
     */
    public class CameraGlutinatorListener implements CameraCapture.OnlineListener {
        /**
         * Decides whether the finished camera take is also handed to ikaraPlayer.finishRecording.
         */
        private final boolean confirmed;

        public CameraGlutinatorListener(boolean confirmed) {
            this.confirmed = confirmed;
        }

        @Override
        public final void onFinished() {
            // The camera side is finished and the preview hidden for both outcomes. Only a kept
            // take reaches the player's finishRecording.
            MainActivity.ikaraPlayer.cameraCapture.finishRecording();
            glSurfaceView.setVisibility(View.GONE);
            if (confirmed) {
                MainActivity.ikaraPlayer.finishRecording();
            }
        }
    }

    /**
     * Hides the controls and runs a 3-2-1-0 countdown before recording. With a 400 ms delay and a
     * 1200 ms period, "3" shows at 400 ms, "2" at 1600 ms, "1" at 2800 ms and "0" at 4000 ms. At
     * that last tick the recorder is set up and startPlayback runs.
     */
    public final void startCountdown() {
        countingDown = true;
        topBar.setVisibility(View.INVISIBLE);
        controlsLayout.setVisibility(View.GONE);
        controlsVisible = false;
        countdownLayout.setVisibility(View.VISIBLE);
        // The timer is kept in countdownTimer so onDestroy can cancel it, and in a final local so
        // the task below can cancel itself.
        final Timer timer = countdownTimer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // java.util.Timer runs tasks on its own background thread, so each tick is posted
                // to the UI thread before touching views or the recorder.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdownText.setText("" + countdownValue);
                        if (countdownValue == 0) {
                            timer.cancel();
                            countingDown = false;
                            countdownLayout.setVisibility(View.GONE);
                            // At zero the recorder is prepared and then configured twice,
                            // configure(false) before configure(MainActivity.recorderOption). A
                            // camera take starts filming before startPlayback. currentRecording
                            // must be non-null here, since its type is read.
                            MainActivity.ikaraPlayer.audioRecorder.prepare();
                            MainActivity.ikaraPlayer.audioRecorder.configure(false);
                            MainActivity.ikaraPlayer.audioRecorder.configure(MainActivity.recorderOption);
                            if ("CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0) {
                                MainActivity.ikaraPlayer.cameraCapture.startRecording();
                            }
                            startPlayback();
                        }
                        // The decrement runs after the zero check, so the zero tick still leaves
                        // the value at -1; the timer is already cancelled by then.
                        countdownValue = countdownValue - 1;
                    }
                });
            }
        }, 400, 1200);
    }

    /**
     * Picks the lyric view from the selected lyric's type. Type 1 with loaded lyricLines uses the
     * timed karaoke display. Type 0 shows its content as plain text in the scroll view. Anything
     * else, including no selected lyric, hides the text view and resets the karaoke display.
     * Nothing happens while currentSong is null.
     */
    public final void updateLyrics() {
        if (MainActivity.ikaraPlayer.currentSong != null) {
            if (MainActivity.ikaraPlayer.currentSong.selectedLyric != null && MainActivity.ikaraPlayer.currentSong.selectedLyric.type == 1
                    && MainActivity.ikaraPlayer.lyricLines != null) {
                lyricsLayout.setVisibility(View.VISIBLE);
                textLyricsScrollView.setVisibility(View.GONE);
                // The raw ArrayList cast means lyricLines must be an ArrayList at run time, or
                // this throws ClassCastException.
                karaokeDisplay.setLyrics((ArrayList) MainActivity.ikaraPlayer.lyricLines);
            } else if (
                    MainActivity.ikaraPlayer.currentSong.selectedLyric != null && MainActivity.ikaraPlayer.currentSong.selectedLyric.type == 0) {
                lyricsLayout.setVisibility(View.GONE);
                textLyricsScrollView.setVisibility(View.VISIBLE);
                textLyricsView.setText(MainActivity.ikaraPlayer.currentSong.selectedLyric.content);
                karaokeDisplay.reset();
            } else {
                textLyricsScrollView.setVisibility(View.GONE);
                karaokeDisplay.reset();
            }
        }
    }

    /**
     * Wires the screen for playback once it starts. It sets up the hint, the recorder listener
     * during recording, seeking, the play/pause taps and the lyrics. In edit mode it also sets up
     * the tooltips, the upload button, delay and effect controls, the video or audio player for
     * the take's type, and its progress listener. The lyrics refetch at the end applies to every
     * mode.
     */
    public final void startPlayback() {

        // The hint shows only while recording in playback, duet or recorded-song mode; every other
        // case hides it.
        if ((MainActivity.ikaraPlayer.mode == MODE_PLAYBACK || MainActivity.ikaraPlayer.mode == MODE_DUET || MainActivity.ikaraPlayer.mode == MODE_RECORDED_SONG)
                && MainActivity.ikaraPlayer.recording) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hideHint();
        }

        // Made visible here first; updateLyrics below may hide it again for plain-text or missing
        // lyrics.
        lyricsLayout.setVisibility(View.VISIBLE);

        playPauseButton.setBackgroundResource(R.drawable.pause);
        // The recorder listener is set only while recording. In other modes, progress comes from
        // ikaraPlayer, the camera player or the mixing player.
        if (MainActivity.ikaraPlayer.recording) {
            MainActivity.ikaraPlayer.audioRecorder.setPlaybackListener(new AudioPlayAndRecord.PlaybackListener() {

                @Override
                public final void onProgress(int currentPosition, int duration) {
                    if (MainActivity.ikaraPlayer.lyricLines != null && MainActivity.ikaraPlayer.lyricLines.size() > 0) {
                        // Karaoke positions are in seconds, so milliseconds are divided by 1000;
                        // for example, 65500 ms becomes 65.5. The update is skipped when no lyric
                        // lines are loaded.
                        karaokeDisplay.updatePosition((float) currentPosition / (float) 1000);
                    }
                    String totalTime = Utils.formatMillis(duration);
                    currentTimeString = Utils.formatMillis(currentPosition);

                    // update textview
                    currentTimeText.setText(currentTimeString);
                    durationText.setText(totalTime);
                    // Progress and max are both set on every tick, in milliseconds, so the bar
                    // tracks the current duration.
                    progressBar.setProgress(currentPosition);
                    progressBar.setMax(duration);
                }

                @Override
                public final void onStop() {
                    // The callback is posted to the UI thread before it touches views, since the
                    // recorder may call it from another thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playPauseButton.setBackgroundResource(R.drawable.play_small);
                            // While the screen is in the background nothing is done, so playback
                            // is not stopped from there.
                            if (inBackground) {
                            } else if (wasPlaying) {
                                wasPlaying = false;
                                MainActivity.ikaraPlayer.stopPlayback();
                            }
                        }
                    });

                }

                @Override
                public final void onPlay() {
                    playPauseButton.setBackgroundResource(R.drawable.pause);
                }

                @Override
                public final void onPause() {
                    // Records whether the pause happened in the foreground; onStop only stops
                    // ikaraPlayer when it did.
                    if (inBackground) {
                        wasPlaying = false;
                    } else {
                        wasPlaying = true;
                    }
                }

                @Override
                public final void onError(final String errorText) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Dialog dialog = new Dialog(PlayerActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_delete_recording);
                            final TextView editText = (TextView) dialog.findViewById(R.id
                                    .dialog_text);
                            editText.setText(errorText);
                            final Button okButton = (Button) dialog.findViewById(R.id
                                    .dialog_exit);
                            okButton.setVisibility(View.GONE);

                            final Button cancelButton = (Button) dialog.findViewById(R.id
                                    .dialog_cancel);
                            cancelButton.setText(getString(R.string.cancel_text));
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                }
            });
        }

        // Seeking acts only when the thumb is released. Progress changes during the drag are
        // ignored, so the players get one seek per gesture.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    if (MainActivity.ikaraPlayer.currentSong != null || MainActivity.ikaraPlayer.currentRecording != null) {
                        // No seeking is allowed during a live recording; a toast explains this and
                        // the position stays as it is.
                        if ((MainActivity.ikaraPlayer.mode == PlayerActivity.MODE_PLAYBACK ||
                                MainActivity.ikaraPlayer.mode == PlayerActivity.MODE_DUET ||
                                MainActivity.ikaraPlayer.mode == PlayerActivity.MODE_RECORDED_SONG) && MainActivity.ikaraPlayer.recording) {
                            Utils.showToastById(PlayerActivity.this, R.string.fast_forward_disable_while_recording);
                        } else {

                            // Plain playback seeks ikaraPlayer's mediaPlayer to the bar value,
                            // which is in milliseconds like the progress ticks.
                            if (MainActivity.ikaraPlayer.mode == PlayerActivity.MODE_PLAYBACK && !MainActivity.ikaraPlayer.recording) {
                                MainActivity.ikaraPlayer.mediaPlayer.seekTo(seekBar.getProgress());
                            }

                            // Edit mode seeks whichever player is active. Camera takes on the
                            // camera API path seek the exo player when it exists; other takes seek
                            // the mixing player. A duet video also seeks to the same position.
                            if (MainActivity.ikaraPlayer.mode == PlayerActivity.MODE_RECORDING) {
                                if ("CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring)
                                        == 0) {
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN &&
                                            MainActivity.useCameraApi) {
                                        CameraPlayer cameraPlayer = MainActivity.ikaraPlayer.cameraPlayer;
                                        long position = seekBar.getProgress();
                                        if (cameraPlayer.player != null) {
                                            cameraPlayer.player.seekTo(position);
                                        }
                                    } else {
                                        MainActivity.ikaraPlayer.multiAudioPlayer.seekTo((long) seekBar.getProgress());
                                    }
                                } else {
                                    MainActivity.ikaraPlayer.multiAudioPlayer.seekTo((long) seekBar.getProgress());
                                }
                                if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null) {
                                    duetPlayer.seekTo(seekBar.getProgress());
                                }
                            }

                            // The karaoke display is reset after any allowed seek, so it re-syncs
                            // from the new position on the next tick.
                            karaokeDisplay.reset();
                        }
                    }
                } catch (IllegalStateException e) {
                    Utils.logException(e);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });

        playPauseContainer.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);

        // Colors are applied before updateLyrics hands the lines to the karaoke display.
        applyLyricStyle();
        updateLyrics();

        // Everything from here to the end of this block runs only in edit mode and uses
        // currentRecording without a null check.
        if (MainActivity.ikaraPlayer.mode == MODE_RECORDING) {
            // set button text
            if (MainActivity.ikaraPlayer != null && MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording
                    .status == 2 || MainActivity.ikaraPlayer.currentRecording
                    .status == 1) {
                // Status 1 or 2 labels the button for entering details, and any other status
                // labels it for upload. The click handler below uses the same split.
                actionButton.setText(R.string.enter_detail_info);
            } else {
                actionButton.setText(R.string.action_upload);
            }

            // Each tooltip opens Utils.showInfoPopup anchored to its own button. Only the two
            // delay tooltips pass an image; the volume, echo, treble and bass ones pass null.
            final ImageButton delaySlowerTooltip = (ImageButton) findViewById(R.id.vocal_slower_tooltip);
            delaySlowerTooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showInfoPopup(PlayerActivity.this, delaySlowerTooltip, R.drawable.vocal_slower, R.string.slower_hint_content_text);
                }
            });

            final ImageButton delayFasterTooltip = (ImageButton) findViewById(R.id.vocal_faster_tooltip);
            delayFasterTooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showInfoPopup(PlayerActivity.this, delayFasterTooltip, R.drawable.vocal_faster, R.string.vocal_faster_hint_content_text);
                }
            });

            final ImageButton vocalVolumeTooltip = (ImageButton) findViewById(R.id.vocal_volume_tooltip);
            vocalVolumeTooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showInfoPopup(PlayerActivity.this, vocalVolumeTooltip, null, R.string.vocal_volume_hint_content_text);
                }
            });

            final ImageButton musicVolumeTooltip = (ImageButton) findViewById(R.id.music_volume_tooltip);
            musicVolumeTooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showInfoPopup(PlayerActivity.this, musicVolumeTooltip, null, R.string.music_volume_hint_content_text);
                }
            });

            final ImageButton echoTooltip = (ImageButton) findViewById(R.id.echo_tooltip);
            echoTooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showInfoPopup(PlayerActivity.this, echoTooltip, null, R.string.echo_hint_content_text);
                }
            });

            final ImageButton trebleTooltip = (ImageButton) findViewById(R.id.treble_tooltip);
            trebleTooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showInfoPopup(PlayerActivity.this, trebleTooltip, null, R.string.treble_hint_content_text);
                }
            });

            final ImageButton bassTooltip = (ImageButton) findViewById(R.id.bass_tooltip);
            bassTooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showInfoPopup(PlayerActivity.this, bassTooltip, null, R.string.base_hint_content_text);
                }
            });

            // set button callback to move to upload screen
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while the remux runs, so the upload screens never get a
                    // take whose localVideoUrl is about to change.
                    if (!converting) {
                        if (MainActivity.ikaraPlayer.currentRecording.status == 2 || MainActivity.ikaraPlayer
                                .currentRecording.status == 1) {
                            // Status 1 only shows a toast. Status 2 opens the message screen with
                            // the recording and type 1 and closes this screen.
                            if (MainActivity.ikaraPlayer.currentRecording.status == 1) {
                                Utils.showToastById(PlayerActivity.this, R.string.is_uploading_text);
                            } else {
                                Intent intent = new Intent(PlayerActivity.this, EnterMessageRecordingActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("recording", MainActivity.ikaraPlayer.currentRecording);
                                bundle.putInt("type", 1);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            // Any other status saves the take first. A save error is only logged,
                            // and the screen moves on only when the take has a recordingId.
                            try {
                                Utils.saveRecording(PlayerActivity.this, MainActivity.ikaraPlayer.currentRecording);
                            } catch (Exception e) {
                                Utils.logException(e);
                            }
                            if (MainActivity.ikaraPlayer.currentRecording.recordingId != null) {
                                MainActivity.ikaraPlayer.stopPlayback();

                                Intent intent;
                                // Camera takes on the camera API path use UploadRecordingActivity;
                                // every other take uses UploadRecordingActivityApiOld.
                                if (MainActivity.ikaraPlayer.currentRecording.typeRecoring
                                        .compareTo("CAMERA_RECORDING")== 0){
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN &&
                                            MainActivity.useCameraApi ) {
                                        intent = new Intent(PlayerActivity.this, UploadRecordingActivity.class);
                                    } else {
                                        intent = new Intent(PlayerActivity.this, UploadRecordingActivityApiOld.class);
                                    }
                                } else {
                                    intent = new Intent(PlayerActivity.this, UploadRecordingActivityApiOld.class);
                                }

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("recording", MainActivity.ikaraPlayer.currentRecording);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }

                }
            });

            // delay + audio effect + vocal slow + vocal fast
            delayDecreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once the delay has been checked, each tap lowers it by 10 with no bound; for
                    // example, 120 becomes 110. The new value is shown and pushed to both the
                    // camera and the mixing player.
                    if (delayChecked) {
                        MainActivity.ikaraPlayer.currentRecording.delay = MainActivity.ikaraPlayer.currentRecording.delay - 10;
                        delayText.setText(String.valueOf(MainActivity.ikaraPlayer.currentRecording.delay));
                        MainActivity.ikaraPlayer.cameraPlayer.setDelay(MainActivity.ikaraPlayer.currentRecording.delay);
                        MainActivity.ikaraPlayer.multiAudioPlayer.setDelay(MainActivity.ikaraPlayer.currentRecording.delay);
                    } else {
                        showDelayDialog();
                    }
                }
            });

            // This button is looked up only here, so outside edit mode delayIncreaseButton stays
            // null.
            delayIncreaseButton = (Button) findViewById(R.id.delay_increase_button);
            delayIncreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delayChecked) {
                        // Mirror of the decrease button: each tap adds 10, for example 120 becomes
                        // 130, and the same three targets are updated.
                        MainActivity.ikaraPlayer.currentRecording.delay = MainActivity.ikaraPlayer.currentRecording.delay + 10;
                        delayText.setText(String.valueOf(MainActivity.ikaraPlayer.currentRecording.delay));
                        MainActivity.ikaraPlayer.cameraPlayer.setDelay(MainActivity.ikaraPlayer.currentRecording.delay);
                        MainActivity.ikaraPlayer.multiAudioPlayer.setDelay(MainActivity.ikaraPlayer.currentRecording.delay);
                    } else {
                        showDelayDialog();
                    }
                }
            });

            musicVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // The bar value is shown as it is, then passed to the camera player's beat
                    // volume for camera takes or to MultiAudioPlayer.seekFirst otherwise, and
                    // stored in effects.musicVolume.
                    musicVolumeText.setText(String.valueOf(progress));
                    if ("CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0) {
                        CameraPlayer cameraPlayer = MainActivity.ikaraPlayer.cameraPlayer;
                        if (cameraPlayer.player != null) {
                            cameraPlayer.player.setBeatVolume(progress);
                        }
                    } else {
                        // seekFirst is static, so it acts on MultiAudioPlayer's shared state
                        // rather than on ikaraPlayer.multiAudioPlayer.
                        MultiAudioPlayer.seekFirst(progress);
                    }
                    if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.effects != null) {
                        MainActivity.ikaraPlayer.currentRecording.effects.musicVolume = progress;
                    }

                }
            });

            vocalVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    try {
                        // Same pattern as the music bar, using setVocalVolume or
                        // MultiAudioPlayer.seekSecond, with effects.vocalVolume as the stored
                        // value. Any exception is logged so the bar keeps working.
                        vocalVolumeText.setText(String.valueOf(progress));
                        if ("CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0) {
                            CameraPlayer cameraPlayer = MainActivity.ikaraPlayer.cameraPlayer;
                            if (cameraPlayer.player != null) {
                                cameraPlayer.player.setVocalVolume(progress);
                            }
                        } else {
                            MultiAudioPlayer.seekSecond(progress);
                        }
                        if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.effects != null) {
                            MainActivity.ikaraPlayer.currentRecording.effects.vocalVolume = progress;
                        }

                    } catch (Exception e) {
                        Utils.logException(e);
                    }
                }
            });

            echoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only camera takes apply echo, through cameraPlayer.setEcho. For other takes
                    // the value is only shown and stored in effects.echo.
                    echoText.setText(String.valueOf(progress));

                    if ("CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0) {
                        MainActivity.ikaraPlayer.cameraPlayer.setEcho(progress);
                    }


                    if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.effects != null) {
                        MainActivity.ikaraPlayer.currentRecording.effects.echo = progress;
                    }
                }
            });

            trebleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Camera takes apply treble through setTreble. For other takes the listener
                    // calls MultiAudioPlayer.resumeSecondary without the value, which is only
                    // stored in effects.treble.
                    trebleText.setText(String.valueOf(progress));
                    if ("CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0) {
                        MainActivity.ikaraPlayer.cameraPlayer.setTreble(progress);
                    } else {
                        MultiAudioPlayer.resumeSecondary();
                    }
                    if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.effects != null) {
                        MainActivity.ikaraPlayer.currentRecording.effects.treble = progress;
                    }
                }
            });

            bassBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Camera takes apply bass through setBass. For other takes the listener calls
                    // MultiAudioPlayer.pauseSecondary without the value, which is only stored in
                    // effects.bass.
                    bassText.setText(String.valueOf(progress));
                    if ("CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0) {
                        MainActivity.ikaraPlayer.cameraPlayer.setBass(progress);
                    } else {
                        MultiAudioPlayer.pauseSecondary();
                    }
                    if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.effects != null) {
                        MainActivity.ikaraPlayer.currentRecording.effects.bass = progress;
                    }
                }
            });

            // on shared preference changed
            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    applyLyricStyle();
                }
            };
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

            // Camera takes branch on duet or solo and on the camera API path. Audio takes are
            // prepared on the mixing player in the else below.
            if (MainActivity.ikaraPlayer.currentRecording.typeRecoring.compareTo("CAMERA_RECORDING")== 0) {
                if (MainActivity.ikaraPlayer.currentRecording.performanceType != null && MainActivity.ikaraPlayer.currentRecording.performanceType.compareTo("DUET") == 0){
                    // mix duet
                    contentLayout.setBackgroundColor(Color.BLACK);
                    duetContainer.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN &&
                            MainActivity.useCameraApi ) {
                        exoPlayerView.setVisibility(View.VISIBLE);
                        // With a partner video URL, the container is sized when the duet player
                        // reports the video size.
                        if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null) {
                            duetPlayer.setOnlineListener(new VideoDuetPlayerEdit.OnlineListener() {
                                @Override
                                public final void onVideoSize(int videoWidth, int videoHeight) {
                                    // The container keeps its width and takes the video's aspect.
                                    // For example, with width 1080 and a 640x360 video, the height
                                    // is 1080*360/640 = 607. The video width must be non-zero.
                                    int height = duetContainer.getWidth() * videoHeight / videoWidth;
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout
                                            .LayoutParams(duetContainer.getWidth(),
                                            height);
                                    duetContainer.setLayoutParams(layoutParams);
                                    layoutParams = new LinearLayout
                                            .LayoutParams(duetContainer.getWidth(),
                                            height);
                                    exoPlayerView.setLayoutParams(layoutParams);

                                    // align the duet video with the camera playback
                                    duetPlayer.seekTo(MainActivity.ikaraPlayer.cameraPlayer.getCurrentPosition());
                                }
                            });
                        } else {
                            // Without a partner video the container is hidden and only the camera
                            // take is shown, at a fixed 4:3 portrait size.
                            duetContainer.setVisibility(View.GONE);

                            // on post video player
                            exoPlayerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    int height;
                                    // Posted so the view has been measured before getWidth is
                                    // read. The height is width*480/360; for example, 1080 becomes
                                    // 1440. When that is taller than a 1200 px view, the margin is
                                    // (1200-1440)/2 = -120, shifting the video up by half the
                                    // overflow.
                                    int width = exoPlayerView.getWidth();
                                    // hard code
                                    height = width * 480 / 360;
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout
                                            .LayoutParams(width,
                                            height);
                                    int topmargin = 0;
                                    if (height < exoPlayerView.getHeight()) {
                                        topmargin = (height - exoPlayerView.getHeight()) / 2;
                                    } else {
                                        topmargin = (exoPlayerView.getHeight() - height) / 2;
                                    }

                                    layoutParams.setMargins(0, topmargin, 0, 0);
                                    exoPlayerView.setLayoutParams(layoutParams);
                                }
                            });
                        }

                        // convert the recorded video to mp4
                        if (!MainActivity.ikaraPlayer.currentRecording.isConvertToMp4) {
                            // Runs once per take: isConvertToMp4 is set on success, and the branch
                            // below plays the converted file directly. onPreExecute hides the
                            // controls and lyrics and sets converting until ffmpeg reports back.
                            new AsyncTask() {
                                // Set by convertVideo and read by onSuccess, which points the take
                                // at the converted file.
                                String outputPath = "";
                                String vocalPath = "";

                                @Override
                                protected Object doInBackground(Object[] params) {
                                    return convertVideo();
                                }

                                @Override
                                protected void onProgressUpdate(Object[] values) {
                                    // The values are read as Integer[] with the first element as
                                    // the percentage.
                                    Integer[] v = (Integer[]) values;
                                    super.onProgressUpdate(v);
                                    progressText.setText(getResources().getString(R.string
                                            .progress_text) + v[0] + "%");
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    converting = true;
                                    controlsLayout.setVisibility(View.GONE);
                                    lyricsLayout.setVisibility(View.GONE);
                                    textLyricsScrollView.setVisibility(View.GONE);
                                    progressText.setText(getResources().getString(R.string
                                            .progress_text));
                                }

                                private Void convertVideo() {
                                    try {
                                        // The camera video and silent.aac under appDataPath are
                                        // the inputs; the output is a new file from
                                        // IkaraPlayer.createVideoFile.
                                        String VIDEO_FILE = MainActivity.ikaraPlayer.currentRecording.localVideoUrl;
                                        String OUTPUT_FILE = IkaraPlayer.createVideoFile().getPath();
                                        outputPath = OUTPUT_FILE;
                                        vocalPath = MainActivity.ikaraPlayer.currentRecording.vocalUrl;
                                        String AUDIO_FILE = MainActivity.appDataPath
                                                + "silent.aac";
                                        // -y overwrites the output. -map 0:v -map 1:a keeps the
                                        // camera video and takes audio from silent.aac. -c copy
                                        // avoids re-encoding, -shortest ends at the shorter input,
                                        // and aac_adtstoasc turns ADTS AAC into the form an MP4
                                        // container needs.
                                        String command = "-y -i " + VIDEO_FILE+ " -i " + AUDIO_FILE + " -shortest -map 0:v -map 1:a -c:v copy -c:a copy -bsf:a aac_adtstoasc " + OUTPUT_FILE;
                                        // The command is split on single spaces, so neither path
                                        // may contain a space, or its pieces become separate
                                        // arguments.
                                        String[] cmd = command.split(" ");
                                        FFmpeg ffmpeg = FFmpeg.getInstance(PlayerActivity.this);

                                        // A one-element array lets the anonymous handler store the
                                        // duration, since a captured local cannot be reassigned.
                                        final Long[] duration = {null};
                                        try {
                                            ffmpeg.execute(cmd,  new ExecuteBinaryResponseHandler() {

                                                @Override
                                                public final void onProgress(String message) {
                                                    try {
                                                        // The first "Duration:" line is parsed once for the
                                                        // total length. The pattern wants two-digit fields
                                                        // such as 00:03:20.00, and later Duration lines are
                                                        // skipped once a value is stored.
                                                        if (duration[0] == null && message.trim().startsWith("Duration:")) {
                                                            Pattern p = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{2}");
                                                            Matcher m = p.matcher(message);
                                                            if (m.find()) {
                                                                duration[0] = Utils.parseTimeToMillis(m.group(0));
                                                            }
                                                        }

                                                        if (duration != null && message.trim().startsWith("frame=")) {
                                                            Pattern p = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{2}");
                                                            Matcher m = p.matcher(message);
                                                            if (m.find()) {
                                                                long currentTime = Utils.parseTimeToMillis(m.group(0));
                                                                // For example, if parseTimeToMillis gives 200000 for
                                                                // the duration and 100000 for the frame line's time,
                                                                // the percentage is 100*100000/200000 = 50. Any
                                                                // exception here is printed, and the message is
                                                                // still logged.
                                                                long percentage = 100*currentTime/duration[0];
                                                                progressText.setText("Đang nén bản thu..."+percentage+"%");
                                                            }
                                                        }
                                                    } catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                    Log.e("FFMPEG", message);
                                                }

                                                @Override
                                                public final void onFailure(String message) {
                                                    Log.e("FFMPEG", message);
                                                    // A failed remux shows an error text and clears
                                                    // converting, but the controls stay hidden and the
                                                    // take is not marked converted.
                                                    progressText.setText("Nén bản thu bị lỗi!");
                                                    converting = false;
                                                }

                                                @Override
                                                public final void onSuccess(String message) {
                                                    Log.e("FFMPEG", message);
                                                    // On success the controls come back, the lyric view
                                                    // is chosen by the same rule as updateLyrics, and
                                                    // the take is marked converted and pointed at the
                                                    // new file before playback starts.
                                                    converting = false;
                                                    controlsLayout.setVisibility(View.VISIBLE);
                                                    if (MainActivity.ikaraPlayer.currentSong.selectedLyric != null && MainActivity.ikaraPlayer.currentSong.selectedLyric.type == 1
                                                            && MainActivity.ikaraPlayer.lyricLines != null) {
                                                        lyricsLayout.setVisibility(View.VISIBLE);
                                                        textLyricsScrollView.setVisibility(View.GONE);
                                                    } else if (
                                                            MainActivity.ikaraPlayer.currentSong.selectedLyric != null && MainActivity.ikaraPlayer.currentSong.selectedLyric.type == 0) {
                                                        lyricsLayout.setVisibility(View.GONE);
                                                        textLyricsScrollView.setVisibility(View.VISIBLE);
                                                    } else {
                                                        textLyricsScrollView.setVisibility(View.GONE);
                                                    }
                                                    progressText.setVisibility(View.GONE);
                                                    MainActivity.ikaraPlayer.currentRecording.isConvertToMp4 = true;
                                                    MainActivity.ikaraPlayer.currentRecording.localVideoUrl = outputPath;

                                                    // A partner video needs its surface moved into
                                                    // duetContainer: a view that still has a parent
                                                    // cannot be added elsewhere, so it is removed from
                                                    // any parent and the container is emptied first.
                                                    if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null ){
                                                        // update new play url
                                                        if (duetPlayer.surfaceView != null) {
                                                            ViewGroup parent = (ViewGroup) duetPlayer.surfaceView.getParent();
                                                            if (parent != null) {
                                                                parent.removeView(duetPlayer.surfaceView);
                                                            }
                                                        }

                                                        if (duetContainer.getChildCount() >0){
                                                            duetContainer.removeAllViews();
                                                        }
                                                        duetContainer.addView(duetPlayer.surfaceView);
                                                        duetPlayer.loadVideo(MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl);
                                                    }

                                                    // The camera player then plays both videos for the
                                                    // duet, and the updated take is saved so the
                                                    // conversion is not repeated.
                                                    MainActivity.ikaraPlayer.cameraPlayer.playDuet(MainActivity.ikaraPlayer.currentRecording, exoPlayerView);

                                                    // add converted to database
                                                    Utils.saveRecording(PlayerActivity.this, MainActivity.ikaraPlayer.currentRecording);
                                                }

                                                @Override
                                                public final void onFinish() {
                                                    // converting is cleared here too, so a run that ends
                                                    // through neither success nor failure still unlocks
                                                    // exit and upload.
                                                    converting = false;
                                                }
                                            });
                                        } catch (FFmpegCommandAlreadyRunningException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (Exception e) {
                                       e.printStackTrace();
                                    }
                                    return null;
                                }
                            }.execute();
                        } else {
                            // An already converted take skips ffmpeg and goes straight to the same
                            // surface setup and playDuet.
                            if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null ){
                                // update new play url
                                if (duetPlayer.surfaceView != null) {
                                    ViewGroup parent = (ViewGroup) duetPlayer.surfaceView.getParent();
                                    if (parent != null) {
                                        parent.removeView(duetPlayer.surfaceView);
                                    }
                                }

                                if (duetContainer.getChildCount() >0){
                                    duetContainer.removeAllViews();
                                }
                                duetContainer.addView(duetPlayer.surfaceView);
                                duetPlayer.loadVideo(MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl);
                            }
                            MainActivity.ikaraPlayer.cameraPlayer.playDuet(MainActivity.ikaraPlayer.currentRecording, exoPlayerView);
                        }
                    } else {
                        // Off the camera API path, a duet camera take plays through the mixing
                        // player, with the video drawn on surfaceView and the song, vocal and
                        // delay from the take.
                        surfaceView.setVisibility(View.VISIBLE);
                        // Playing audio with the video
                        try {
                            MainActivity.ikaraPlayer.multiAudioPlayer.prepareAudioWithVideo(MainActivity.ikaraPlayer.currentRecording.song
                                    .localSongUrl, MainActivity.ikaraPlayer.currentRecording.vocalUrl, MainActivity.ikaraPlayer.currentRecording
                                    .localVideoUrl, surfaceView.getHolder(), MainActivity
                                    .ikaraPlayer.currentRecording.delay);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MainActivity.ikaraPlayer.multiAudioPlayer.play();
                        if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null) {
                            // The duet container is sized when the partner video reports its size,
                            // by the same width-times-aspect rule as above. Layout is posted so it
                            // runs after any pending measure.
                            duetPlayer.setOnlineListener(new VideoDuetPlayerEdit.OnlineListener() {
                                int videoWidth, videoHeight;
                                @Override
                                public final void onVideoSize(int videoWidth, int videoHeight) {
                                    this.videoWidth = videoWidth;
                                    this.videoHeight = videoHeight;
                                    duetContainer.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            int height = duetContainer.getWidth() * videoHeight / videoWidth;
                                            LinearLayout.LayoutParams layoutParams = new LinearLayout
                                                    .LayoutParams(duetContainer.getWidth(),
                                                    height);
                                            duetContainer.setLayoutParams(layoutParams);
                                            layoutParams = new LinearLayout
                                                    .LayoutParams(duetContainer.getWidth(),
                                                    height);
                                            surfaceView.setLayoutParams(layoutParams);
                                        }
                                    });
                                }
                            });
                            duetPlayer.loadVideo(MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl);
                        }
                    }
                } else {
                    // A solo camera take on the camera API path is shown in the exo view at a
                    // fixed 4:3 portrait size, and the remux is started from inside the posted
                    // runnable.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN &&
                            MainActivity.useCameraApi ) {
                        exoPlayerView.setVisibility(View.VISIBLE);
                        exoPlayerView.post(new Runnable() {
                            @Override
                            public void run() {
                                int height1;
                                int width1 = exoPlayerView.getWidth();
                                // hard code
                                height1 = width1 * 480 / 360;
                                LinearLayout.LayoutParams layoutParams = new LinearLayout
                                        .LayoutParams(width1,
                                        height1);
                                int topmargin = 0;
                                if (height1 < exoPlayerView.getHeight()) {
                                    topmargin = (height1 - exoPlayerView.getHeight()) / 2;
                                } else {
                                    topmargin = (exoPlayerView.getHeight() - height1) / 2;
                                }

                                layoutParams.setMargins(0, topmargin, 0, 0);
                                exoPlayerView.setLayoutParams(layoutParams);

                                // convert the recorded video to mp4
                                if (!MainActivity.ikaraPlayer.currentRecording.isConvertToMp4) {
                                    // Same remux as the duet branch. Success plays the take with
                                    // playSong instead of playDuet, and the progress text is
                                    // capped at 100%.
                                    new AsyncTask() {
                                        String outputPath = "";
                                        String vocalPath = "";

                                        @Override
                                        protected Object doInBackground(Object[] params) {
                                            return convertVideo();
                                        }

                                        @Override
                                        protected void onProgressUpdate(Object[] values) {
                                            Integer[] v = (Integer[]) values;
                                            super.onProgressUpdate(v);
                                            progressText.setText(getResources().getString(R.string
                                                    .progress_text) + v[0] + "%");

                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            converting = true;
                                            controlsLayout.setVisibility(View.GONE);
                                            lyricsLayout.setVisibility(View.GONE);
                                            textLyricsScrollView.setVisibility(View.GONE);
                                            progressText.setText(getResources().getString(R.string
                                                    .progress_text));
                                        }

                                        private Void convertVideo() {
                                            try {
                                                String VIDEO_FILE = MainActivity.ikaraPlayer.currentRecording.localVideoUrl;
                                                String OUTPUT_FILE = IkaraPlayer.createVideoFile().getPath();
                                                outputPath = OUTPUT_FILE;
                                                vocalPath = MainActivity.ikaraPlayer.currentRecording.vocalUrl;
                                                String AUDIO_FILE = MainActivity.appDataPath
                                                        + "silent.aac";
                                                String command = "-y -i " + VIDEO_FILE+ " -i " + AUDIO_FILE + " -shortest -map 0:v -map 1:a -c:v copy -c:a copy -bsf:a aac_adtstoasc " + OUTPUT_FILE;
                                                String[] cmd = command.split(" ");
                                                FFmpeg ffmpeg = FFmpeg.getInstance(PlayerActivity.this);

                                                final Long[] duration = {null};
                                                try {
                                                    ffmpeg.execute(cmd,  new ExecuteBinaryResponseHandler() {

                                                        @Override
                                                        public final void onProgress(String message) {
                                                            try {
                                                                if (duration[0] == null && message.trim().startsWith("Duration:")) {
                                                                    Pattern p = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{2}");
                                                                    Matcher m = p.matcher(message);
                                                                    if (m.find()) {
                                                                        duration[0] = Utils.parseTimeToMillis(m.group(0));
                                                                    }
                                                                }

                                                                if (duration != null && message.trim().startsWith("frame=")) {
                                                                    Pattern p = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{2}");
                                                                    Matcher m = p.matcher(message);
                                                                    if (m.find()) {
                                                                        long currentTime = Utils.parseTimeToMillis(m.group(0));
                                                                        long percentage = 100*currentTime/duration[0];
                                                                        // The cap covers frame times past the parsed
                                                                        // duration. For example, 210000 of 200000 would give
                                                                        // 105, so 100% is shown instead.
                                                                        if (percentage <= 100) {
                                                                            progressText.setText("Đang nén bản thu..." + percentage + "%");
                                                                        } else {
                                                                            progressText.setText("Đang nén bản thu...100%");
                                                                        }
                                                                    }
                                                                }
                                                            } catch (Exception e){
                                                                e.printStackTrace();
                                                            }
                                                            Log.e("FFMPEG", message);
                                                        }

                                                        @Override
                                                        public final void onFailure(String message) {
                                                            Log.e("FFMPEG", message);
                                                            progressText.setText("Nén bản thu bị lỗi!");
                                                            converting = false;
                                                        }

                                                        @Override
                                                        public final void onSuccess(String message) {
                                                            Log.e("FFMPEG", message);
                                                            converting = false;
                                                            controlsLayout.setVisibility(View.VISIBLE);
                                                            controlsLayout.setVisibility(View.VISIBLE);
                                                            if (MainActivity.ikaraPlayer.currentSong.selectedLyric != null && MainActivity.ikaraPlayer.currentSong.selectedLyric.type == 1
                                                                    && MainActivity.ikaraPlayer.lyricLines != null) {
                                                                lyricsLayout.setVisibility(View.VISIBLE);
                                                                textLyricsScrollView.setVisibility(View.GONE);
                                                            } else if (
                                                                    MainActivity.ikaraPlayer.currentSong.selectedLyric != null && MainActivity.ikaraPlayer.currentSong.selectedLyric.type == 0) {
                                                                lyricsLayout.setVisibility(View.GONE);
                                                                textLyricsScrollView.setVisibility(View.VISIBLE);
                                                            } else {
                                                                textLyricsScrollView.setVisibility(View.GONE);
                                                            }
                                                            progressText.setVisibility(View.GONE);
                                                            MainActivity.ikaraPlayer.currentRecording.isConvertToMp4 = true;
                                                            MainActivity.ikaraPlayer.currentRecording.localVideoUrl = outputPath;
                                                            MainActivity.ikaraPlayer.cameraPlayer.playSong(MainActivity.ikaraPlayer.currentRecording, exoPlayerView);
                                                            // add converted to database
                                                            Utils.saveRecording(PlayerActivity.this, MainActivity.ikaraPlayer.currentRecording);
                                                        }

                                                        @Override
                                                        public final void onFinish() {
                                                            converting = false;
                                                        }
                                                    });
                                                } catch (FFmpegCommandAlreadyRunningException e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }
                                    }.execute();
                                } else {
                                    // An already converted solo take plays at once.
                                    MainActivity.ikaraPlayer.cameraPlayer.playSong(MainActivity.ikaraPlayer.currentRecording, exoPlayerView);
                                }
                            }
                        });
                    } else {

                        // Off the camera API path, a solo camera take is sized and prepared inside
                        // a posted runnable, so surfaceView has a measured width before the 4:3
                        // size is computed.
                        surfaceView.setVisibility(View.VISIBLE);
                        surfaceView.post(new Runnable() {
                            @Override
                            public void run() {
                                int height;
                                int width = surfaceView.getWidth();
                                // hard code
                                height = width * 480 / 360;
                                LinearLayout.LayoutParams layoutParams = new LinearLayout
                                        .LayoutParams(width,
                                        height);
                                int topmargin = 0;
                                if (height < surfaceView.getHeight()) {
                                    topmargin = (height - surfaceView.getHeight()) / 2;
                                } else {
                                    topmargin = (surfaceView.getHeight() - height) / 2;
                                }

                                layoutParams.setMargins(0, topmargin, 0, 0);
                                surfaceView.setLayoutParams(layoutParams);

                                // Playing audio with the video
                                try {
                                    MainActivity.ikaraPlayer.multiAudioPlayer.prepareAudioWithVideo(MainActivity.ikaraPlayer.currentRecording.song
                                            .localSongUrl, MainActivity.ikaraPlayer.currentRecording.vocalUrl, MainActivity.ikaraPlayer
                                            .currentRecording.localVideoUrl, surfaceView.getHolder(), MainActivity
                                            .ikaraPlayer.currentRecording.delay);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                MainActivity.ikaraPlayer.multiAudioPlayer.play();
                            }
                        });
                    }
                }

                // Progress comes from the camera player on the camera API path and from the mixing
                // player otherwise. Each listener feeds the karaoke display, the time texts and
                // the bar the same way.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN &&
                        MainActivity.useCameraApi) {
                    MainActivity.ikaraPlayer.cameraPlayer.setSeekbarListener(new CameraPlayer.UpdateSeekbarListener() {
                        @Override
                        public final void onProgress(int currentPosition, int duration) {
                            if (MainActivity.ikaraPlayer.lyricLines != null && MainActivity.ikaraPlayer.lyricLines.size() > 0) {
                                karaokeDisplay.updatePosition((float) currentPosition / (float) 1000);
                            }

                            String totalTime = Utils.formatMillis(duration);
                            currentTimeString = Utils.formatMillis(currentPosition);

                            // update textview
                            currentTimeText.setText(currentTimeString);
                            durationText.setText(totalTime);
                            progressBar.setProgress(currentPosition);
                            progressBar.setMax(duration);
                        }

                        @Override
                        public final void onPlaybackStopped() {
                            try {
                                if (MainActivity.ikaraPlayer.mode == MODE_RECORDING && MainActivity.ikaraPlayer.currentRecording
                                        .mixedRecordingVideoUrl != null) {
                                    duetPlayer.stop();
                                }
                                playPauseButton.setBackgroundResource(R.drawable.play_small);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public final void onPlaybackStarted() {
                            // The bar is set back to 0 on each start, so a replay does not briefly
                            // show the old position.
                            progressBar.setProgress(0);
                            playPauseButton.setBackgroundResource(R.drawable.pause);
                        }
                    });
                } else {
                    MainActivity.ikaraPlayer.multiAudioPlayer.setSeekbarListener(new MultiAudioPlayer.UpdateSeekbarListener() {
                        @Override
                        public final void onProgress(int currentPosition, int duration) {
                            if (MainActivity.ikaraPlayer.lyricLines != null && MainActivity.ikaraPlayer.lyricLines.size() > 0) {
                                karaokeDisplay.updatePosition((float) currentPosition / (float) 1000);
                            }

                            String totalTime = Utils.formatMillis(duration);
                            currentTimeString = Utils.formatMillis(currentPosition);

                            // update textview
                            currentTimeText.setText(currentTimeString);
                            durationText.setText(totalTime);
                            progressBar.setProgress(currentPosition);
                            progressBar.setMax(duration);
                        }

                        @Override
                        public final void onPlaybackStopped() {
                            // Posted to the UI thread because the mixing player may report a stop
                            // from another thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    playPauseButton.setBackgroundResource(R.drawable.play_small);
                                }
                            });
                        }

                        @Override
                        public final void onPlaybackStarted() {
                            playPauseButton.setBackgroundResource(R.drawable.pause);
                        }
                    });
                }
            } else {
                // recording audio
                try {
                    // Audio duets mix the duet backing track (localDuetSongUrl); solo takes use
                    // the song's own file. Both get the vocal file and the saved delay before
                    // play.
                    if (MainActivity.ikaraPlayer.currentRecording.performanceType != null && "DUET"
                            .compareTo(MainActivity.ikaraPlayer.currentRecording.performanceType) == 0) {
                        MainActivity.ikaraPlayer.multiAudioPlayer.prepareAudio(MainActivity.ikaraPlayer.currentRecording
                                .localDuetSongUrl, MainActivity.ikaraPlayer.currentRecording.vocalUrl, MainActivity
                                .ikaraPlayer.currentRecording.delay);
                    } else {
                        MainActivity.ikaraPlayer.multiAudioPlayer.prepareAudio(MainActivity.ikaraPlayer.currentRecording.song
                                .localSongUrl, MainActivity.ikaraPlayer.currentRecording.vocalUrl, MainActivity
                                .ikaraPlayer.currentRecording.delay);
                    }
                    MainActivity.ikaraPlayer.multiAudioPlayer.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                MainActivity.ikaraPlayer.multiAudioPlayer.setSeekbarListener(new MultiAudioPlayer.UpdateSeekbarListener() {
                    @Override
                    public final void onProgress(int currentPosition, int duration) {
                        if (MainActivity.ikaraPlayer.lyricLines != null && MainActivity.ikaraPlayer.lyricLines.size() > 0) {
                            karaokeDisplay.updatePosition((float) currentPosition / (float) 1000);
                        }

                        String totalTime = Utils.formatMillis(duration);
                        currentTimeString = Utils.formatMillis(currentPosition);

                        // update textview
                        currentTimeText.setText(currentTimeString);
                        durationText.setText(totalTime);
                        progressBar.setProgress(currentPosition);
                        progressBar.setMax(duration);
                    }

                    @Override
                    public final void onPlaybackStopped() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (MainActivity.ikaraPlayer.mode == MODE_RECORDING && MainActivity.ikaraPlayer.currentRecording
                                            .mixedRecordingVideoUrl != null) {
                                        duetPlayer.stop();
                                    }
                                    playPauseButton.setBackgroundResource(R.drawable.play_small);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });

                    }

                    @Override
                    public final void onPlaybackStarted() {
                        playPauseButton.setBackgroundResource(R.drawable.pause);
                    }
                });
            }

            // The listeners are already attached, so setProgress calls the bar listeners whenever
            // a value differs from the bar's current one, applying the stored effects to the
            // players. A value equal to the bar's current one does not fire.
            delayText.setText(String.valueOf(MainActivity.ikaraPlayer.currentRecording.delay));
            musicVolumeBar.setProgress(MainActivity.ikaraPlayer.currentRecording.effects.musicVolume);
            vocalVolumeBar.setProgress(MainActivity.ikaraPlayer.currentRecording.effects.vocalVolume);
            echoBar.setProgress(MainActivity.ikaraPlayer.currentRecording.effects.echo);
            trebleBar.setProgress(MainActivity.ikaraPlayer.currentRecording.effects.treble);
            bassBar.setProgress(MainActivity.ikaraPlayer.currentRecording.effects.bass);

            musicVolumeText.setText(String.valueOf(MainActivity.ikaraPlayer.currentRecording.effects.musicVolume));
            vocalVolumeText.setText(String.valueOf(MainActivity.ikaraPlayer.currentRecording.effects.vocalVolume));
            echoText.setText(String.valueOf(MainActivity.ikaraPlayer.currentRecording.effects.echo));
            trebleText.setText(String.valueOf(MainActivity.ikaraPlayer.currentRecording.effects.treble));
            bassText.setText(String.valueOf(MainActivity.ikaraPlayer.currentRecording.effects.bass));

            // For camera recordings the bass, echo and treble values are pushed to the camera
            // player directly, because the bar listeners do not fire for unchanged values. The
            // bar-to-call mapping here must stay the same as in the listeners: bass goes to
            // setBass, echo to setEcho, and treble to setTreble.
            if ("CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0) {
                MainActivity.ikaraPlayer.cameraPlayer.setBass(MainActivity.ikaraPlayer.currentRecording.effects.bass);
                MainActivity.ikaraPlayer.cameraPlayer.setEcho(MainActivity.ikaraPlayer.currentRecording.effects.echo);
                MainActivity.ikaraPlayer.cameraPlayer.setTreble(MainActivity.ikaraPlayer.currentRecording.effects.treble);
            } else {
                // For non-camera takes this repeats the two calls the bass and treble listeners
                // make, in the order pause then resume.
                MultiAudioPlayer.pauseSecondary();
                MultiAudioPlayer.resumeSecondary();
            }

        }

        // A song with fewer than two lyric entries is fetched again with a signed request. A null
        // list is not fetched. Only the lyrics are copied, from a response that carries the song.
        if (MainActivity.ikaraPlayer.currentSong.lyrics != null && MainActivity.ikaraPlayer.currentSong.lyrics.size() < 2) {
            GetSongRequest getSongRequest = new GetSongRequest();
            getSongRequest.songId = MainActivity.ikaraPlayer.currentSong._id;
            getSongRequest.userId = Utils.getCachedDeviceId(this);

            // The request body is the request serialized to JSON and passed through
            // DigitalSignature.sign. A failed call or an empty response leaves the current lyrics
            // as they are. currentSong must be non-null here, in every mode.
            Server.api.getSong(DigitalSignature.sign(Utils.toJson(getSongRequest)))
                    .enqueue(new retrofit2.Callback<GetSongResponse>() {
                        @Override
                        public final void onResponse(Response<GetSongResponse> response) {
                            if (response.body() != null && response.body().song != null)
                                MainActivity.ikaraPlayer.currentSong.lyrics = response.body().song.lyrics;
                        }

                        @Override
                        public final void onFailure(Throwable t) {
                        }
                    });
        }

    }

    /**
     * Asked once per screen before manual delay changes. OK stops playback and opens the delay
     * check screen; Cancel just unlocks the delay buttons, so the next tap changes the delay
     * directly.
     */
    public final void showDelayDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_recording);
        final TextView editText = (TextView) dialog.findViewById(R.id.dialog_text);
        editText.setText("Bạn có muốn iKara xác định độ lệch tự động không?");
        final Button okButton = (Button) dialog.findViewById(R.id.dialog_exit);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delayChecked = true;
                // delayCheckOpened makes the next onResume reapply the delay and restart playback
                // after the check screen closes.
                delayCheckOpened = true;
                MainActivity.ikaraPlayer.stopPlayback();
                Intent i = new Intent(PlayerActivity.this, CheckDelayAcitivity.class);
                startActivity(i);
                dialog.dismiss();
            }
        });

        final Button cancelButton = (Button) dialog.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delayChecked = true;
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Static helper that only hands the song to ikaraPlayer.editSongLyric.
     */
    public static void playSong(final Song song) {
        MainActivity.ikaraPlayer.editSongLyric(song);
    }

    /**
     * Sets the karaoke colors from preferences, or from the default colors when none are stored,
     * choosing the three color slots and the flag by mode. The default female color appears only
     * in the last branch; in duet, recorded-song and ask-for-duet branches, one slot is plain
     * white. Any exception is swallowed, so a bad preference only leaves the previous colors.
     */
    protected final void applyLyricStyle() {
        try {
            if (MainActivity.ikaraPlayer.mode == MODE_DUET) {
                karaokeDisplay.setColors(ColorPickerPreference.convertToARGB(preferences.getInt("color_of_male_lyric", ColorPickerPreference.convertToColorInt("#ff065BC4"))), "#ffffff", ColorPickerPreference.convertToARGB(preferences.getInt("color_of_duet_lyric", ColorPickerPreference.convertToColorInt("#ff4CB749"))), true);
            } else if (MainActivity.ikaraPlayer.mode == MODE_RECORDED_SONG) {
                // For a recorded song whose take has sex "f", white goes to the first slot, the
                // male color to the second, and the flag is false. Every other branch passes true.
                if (MainActivity.ikaraPlayer.currentRecording.sex != null && MainActivity.ikaraPlayer.currentRecording.sex.compareTo("f") == 0) {
                    karaokeDisplay.setColors("#ffffff", ColorPickerPreference.convertToARGB(preferences.getInt("color_of_male_lyric", ColorPickerPreference.convertToColorInt("#ff065BC4"))), ColorPickerPreference.convertToARGB(preferences.getInt("color_of_duet_lyric", ColorPickerPreference.convertToColorInt("#ff4CB749"))), false);

                } else {
                    karaokeDisplay.setColors(ColorPickerPreference.convertToARGB(preferences.getInt("color_of_male_lyric", ColorPickerPreference.convertToColorInt("#ff065BC4"))), "#ffffff", ColorPickerPreference.convertToARGB(preferences.getInt("color_of_duet_lyric", ColorPickerPreference.convertToColorInt("#ff4CB749"))), true);
                }

            } else if (MainActivity.ikaraPlayer.mode == MODE_RECORDING && MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.performanceType != null && MainActivity.ikaraPlayer.currentRecording.performanceType.compareTo("ASK4DUET") == 0 ) {
                karaokeDisplay.setColors(ColorPickerPreference.convertToARGB(preferences.getInt("color_of_male_lyric", ColorPickerPreference.convertToColorInt("#ff065BC4"))), "#ffffff", ColorPickerPreference.convertToARGB(preferences.getInt("color_of_duet_lyric", ColorPickerPreference.convertToColorInt("#ff4CB749"))), true);
            } else {
                karaokeDisplay.setColors(ColorPickerPreference.convertToARGB(preferences.getInt("color_of_male_lyric", ColorPickerPreference.convertToColorInt("#ff065BC4"))), ColorPickerPreference.convertToARGB(preferences.getInt("color_of_female_lyric", ColorPickerPreference.convertToColorInt("#ffff00ff"))), ColorPickerPreference.convertToARGB(preferences.getInt("color_of_duet_lyric", ColorPickerPreference.convertToColorInt("#ff4CB749"))), true);
            }

            // The display is reset only when the line count preference changed since the last
            // call; the default is "3".
            if (lastLyricLines != null && !lastLyricLines.equals(preferences.getString("number_of_lyric_lines", "3"))) {
                karaokeDisplay.reset();
            }
            lastLyricLines = preferences.getString("number_of_lyric_lines", "3");
        } catch (Exception e){
        }
    }

    public final void hideHint() {
        // The null check lets this run before onCreate has found the hint view.
        if (hintText != null) {
            hintText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same work as the progress listeners, for callers that push positions in milliseconds. The
     * karaoke update is skipped when no lyric lines are loaded.
     */
    public final void updateProgress(final int currentPositionInt, final int durationInt) {
        if (MainActivity.ikaraPlayer.lyricLines != null && MainActivity.ikaraPlayer.lyricLines.size() > 0) {
            karaokeDisplay.updatePosition((float) currentPositionInt / (float) 1000);
        }
        currentTimeString = Utils.formatMillis(currentPositionInt);
        currentTimeText.setText(currentTimeString);
        String totalTime = Utils.formatMillis(durationInt);
        durationText.setText(totalTime);
        progressBar.setProgress(currentPositionInt);
        progressBar.setMax(durationInt);
    }

    /**
     * This branch runs only in edit mode, once, on return from the delay check screen that the
     * delay dialog's OK opened. The delay may have changed there, so it is reapplied to the active
     * player. togglePlayback then starts playback again, since the OK path stopped it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // edit recording
        if (MainActivity.ikaraPlayer.mode == MODE_RECORDING && delayCheckOpened) {
            // The flag is cleared first, so any later resume skips this block until the delay
            // dialog's OK sets it again.
            delayCheckOpened = false;
            // reset delay
            delayText.setText(String.valueOf(MainActivity.ikaraPlayer.currentRecording.delay));
            if ("CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0) {
                // The duet surface is detached from any parent and the container emptied before
                // addView, since a view with a parent cannot be added again.
                if (duetPlayer.surfaceView != null) {
                    ViewGroup parent = (ViewGroup) duetPlayer.surfaceView.getParent();
                    if (parent != null) {
                        parent.removeView(duetPlayer.surfaceView);
                    }
                }

                if (duetContainer.getChildCount() > 0){
                    duetContainer.removeAllViews();
                }

                duetContainer.addView(duetPlayer.surfaceView);
                // The new delay goes to the camera player for camera takes and to the mixing
                // player for audio takes.
                MainActivity.ikaraPlayer.cameraPlayer.setDelay(MainActivity.ikaraPlayer.currentRecording.delay);
            } else {
                MainActivity.ikaraPlayer.multiAudioPlayer.setDelay(MainActivity.ikaraPlayer.currentRecording.delay);
            }
            togglePlayback();
        }
    }


    // toggle playback
    @Override
    public void onClick(View view) {
        // Both the button and its larger container toggle playback; other ids are ignored.
        switch (view.getId()) {
            case R.id.play_pause_button:
            case R.id.play_pause_container:
                togglePlayback();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only acts when ikaraPlayer has a video view. Its holder is fixed to the screen size
        // minus the action bar height. For example, if getScreenSize reports 1080x1920 and the
        // action bar resolves to 168 px, the surface becomes 1080x1752.
        if (MainActivity.ikaraPlayer.audioVideoPlayer.videoView != null) {
            int width = Utils.getScreenSize(this).x;
            int height = Utils.getScreenSize(this).y;
            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            }
            height = height - actionBarHeight;
            MainActivity.ikaraPlayer.audioVideoPlayer.videoView.getHolder().setFixedSize(width, height);
        }
    }

    /**
     * Switches the screen to the edit layout, with a 120 px control strip and the content above
     * effects_scrollview, hides the karaoke lyrics and plays the given take.
     */
    public final void showRecording(Recording temp) {
        lyricsLayout.setVisibility(View.GONE);
        karaokeDisplay.reset();

        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 120);
        topParams.addRule(RelativeLayout.ABOVE, R.id.effects_scrollview);
        controlsLayout.setLayoutParams(topParams);

        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams
                .MATCH_PARENT);
        contentParams.addRule(RelativeLayout.ABOVE, R.id.effects_scrollview);
        contentLayout.setLayoutParams(contentParams);
        lyricsScrollView.setVisibility(View.VISIBLE);
        MainActivity.ikaraPlayer.playRecording(temp);
    }

    @Override
    public void onVisibilityChange(int visibility) {

    }

    /**
     * Sets the pause drawable, which is the icon this screen shows while playing.
     */
    public final void showPlayIcon() {
        playPauseButton.setBackgroundResource(R.drawable.pause);
    }

    /**
     * Puts the bar at 0 and shows the play drawable, the icon for a stopped player.
     */
    public final void resetProgress() {
        progressBar.setProgress(0);
        playPauseButton.setBackgroundResource(R.drawable.play_small);
    }

    /**
     * In playback, duet and recorded-song modes, a running recording opens RecordingOptionDialog
     * instead of pausing; otherwise mediaPlayer is paused or started. In edit mode the partner
     * video is toggled first, then the take's own player: a stopped player is restarted from
     * scratch and a running one is paused or resumed.
     */
    private void togglePlayback() {
        if (MainActivity.ikaraPlayer.mode == MODE_PLAYBACK ||
                MainActivity.ikaraPlayer.mode == MODE_DUET ||
                MainActivity.ikaraPlayer.mode == MODE_RECORDED_SONG) {
            if (MainActivity.ikaraPlayer.recording && MainActivity.ikaraPlayer.audioRecorder.isRunning()) {
                try {
                    new RecordingOptionDialog(PlayerActivity.this, MainActivity.ikaraPlayer.currentRecording).show();
                } catch (Exception e) {
                    Utils.logException(e);
                }
            } else if (MainActivity.ikaraPlayer.mediaPlayer != null) {
                if (MainActivity.ikaraPlayer.mediaPlayer.isPlaying()) {
                    playPauseButton.setBackgroundResource(R.drawable.play_small);
                    MainActivity.ikaraPlayer.mediaPlayer.pause();
                    // Pausing removes the queued progress updater; resuming posts it after 100 ms
                    // and resets the karaoke display so it re-syncs.
                    MainActivity.ikaraPlayer.handler.removeCallbacks(MainActivity.ikaraPlayer.progressUpdater, Integer.valueOf(100));
                } else {
                    MainActivity.ikaraPlayer.mediaPlayer.start();
                    karaokeDisplay.reset();
                    MainActivity.ikaraPlayer.handler.postDelayed(MainActivity.ikaraPlayer.progressUpdater, 100);
                    playPauseButton.setBackgroundResource(R.drawable.pause);
                }
            }
        }

        if (MainActivity.ikaraPlayer.mode == PlayerActivity.MODE_RECORDING && MainActivity.ikaraPlayer.currentRecording
                .mixedRecordingVideoUrl != null) {
            // A stopped partner video is reloaded from its URL instead of resumed.
            if (duetPlayer.playState.compareTo("ONSTOP") == 0) {
                duetPlayer.loadVideo(MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl);
            } else {
                if (duetPlayer.isPlaying()) {
                    duetPlayer.pause();
                } else {
                    duetPlayer.play();
                }
            }
        }

        if (MainActivity.ikaraPlayer.mode == MODE_RECORDING) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN &&
                    MainActivity.useCameraApi && "CAMERA_RECORDING"
                    .compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0) {
                // A stopped camera player is started again with playDuet for a duet with a partner
                // video, or playSong otherwise. A running one flips playWhenReady, and the icon
                // follows the new state.
                if (MainActivity.ikaraPlayer.cameraPlayer.status.compareTo("ONSTOP") == 0) {
                    if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null && MainActivity.ikaraPlayer.currentRecording
                            .performanceType != null && MainActivity.ikaraPlayer.currentRecording.performanceType
                            .compareTo("DUET") == 0) {
                        MainActivity.ikaraPlayer.cameraPlayer.playDuet(MainActivity.ikaraPlayer.currentRecording, exoPlayerView);
                    } else {
                        MainActivity.ikaraPlayer.cameraPlayer.playSong(MainActivity.ikaraPlayer.currentRecording, exoPlayerView);
                    }
                } else {
                    boolean playWhenReady = MainActivity.ikaraPlayer.cameraPlayer.player != null ? MainActivity.ikaraPlayer.cameraPlayer.player
                            .getPlayWhenReady() : false;
                    if (playWhenReady) {
                        if (MainActivity.ikaraPlayer.cameraPlayer.player != null)
                            MainActivity.ikaraPlayer.cameraPlayer.player.setPlayWhenReady(false);
                        playPauseButton.setBackgroundResource(R.drawable.play_small);
                    } else {
                        if (MainActivity.ikaraPlayer.cameraPlayer.player != null) MainActivity.ikaraPlayer.cameraPlayer.player.setPlayWhenReady(true);
                        playPauseButton.setBackgroundResource(R.drawable.pause);
                    }
                }
            } else {
                // A stopped mixing player must be prepared again before play. Audio takes use
                // prepareAudio, with the duet backing track for duets; camera takes off the camera
                // API path use prepareAudioWithVideo on surfaceView. Preparation errors are
                // printed.
                if (MainActivity.ikaraPlayer.multiAudioPlayer.getEventName().compareTo("ONSTOP") == 0) {
                    if ("AUDIO_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0) {
                        try {
                            if (MainActivity.ikaraPlayer.currentRecording.performanceType != null && "DUET"
                                    .compareTo(MainActivity.ikaraPlayer.currentRecording.performanceType) == 0) {
                                MainActivity.ikaraPlayer.multiAudioPlayer.prepareAudio(MainActivity.ikaraPlayer.currentRecording
                                        .localDuetSongUrl, MainActivity.ikaraPlayer.currentRecording
                                        .vocalUrl, MainActivity.ikaraPlayer.currentRecording
                                        .delay);

                            } else {
                                MainActivity.ikaraPlayer.multiAudioPlayer.prepareAudio(MainActivity.ikaraPlayer.currentRecording.song
                                        .localSongUrl, MainActivity.ikaraPlayer.currentRecording.vocalUrl, MainActivity
                                        .ikaraPlayer
                                        .currentRecording.delay);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            MainActivity.ikaraPlayer.multiAudioPlayer.prepareAudioWithVideo(MainActivity.ikaraPlayer.currentRecording.song
                                    .localSongUrl, MainActivity.ikaraPlayer.currentRecording.vocalUrl, MainActivity.ikaraPlayer
                                    .currentRecording.localVideoUrl, surfaceView.getHolder(), MainActivity
                                    .ikaraPlayer.currentRecording.delay);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    MainActivity.ikaraPlayer.multiAudioPlayer.play();

                } else if (MainActivity.ikaraPlayer.multiAudioPlayer.isPlaying()) {
                    playPauseButton.setBackgroundResource(R.drawable.play_small);
                    MainActivity.ikaraPlayer.multiAudioPlayer.pause();
                } else {
                    MainActivity.ikaraPlayer.multiAudioPlayer.play();
                    playPauseButton.setBackgroundResource(R.drawable.pause);
                }
            }
        }
    }

    /**
     * Player listeners are cleared so the players stop calling into this activity's views once it
     * is destroyed, and the camera and mixing players are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown still running when the screen goes would start the recorder without it.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // The partner video player is released first; clearing the listeners below keeps the
        // shared players from calling into this screen's views.
        duetPlayer.release();

        if (MainActivity.ikaraPlayer.audioRecorder != null) {
            MainActivity.ikaraPlayer.audioRecorder.setPlaybackListener(null);
        }
        MainActivity.ikaraPlayer.cameraPlayer.setSeekbarListener(null);
        MainActivity.ikaraPlayer.cameraPlayer.release();
        MainActivity.ikaraPlayer.multiAudioPlayer.setSeekbarListener(null);
        MainActivity.ikaraPlayer.multiAudioPlayer.stop();
        MainActivity.ikaraPlayer.multiAudioPlayer.release();
        // Also removes the sync runnable and stops the background cycle. If a recording is still
        // running, it opens the options dialog rather than finishing.
        finishWithRecordingCheck();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same exit rules as the title bar, so a take in edit mode is not
        // dropped without asking.
        confirmExit();
    }

    final Handler syncHandler = new Handler();

    /**
     * Keeps the partner video within 100 ms of the recorder. If the recorder is at 5000 ms and the
     * video at 5150 ms, the drift is 150, so the video seeks to 5000 and polling stops. At a drift
     * of 80 the check runs again 100 ms later.
     */
    Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            // Uses the recorder's position as the reference for the video; audioRecorder must be
            // non-null when this runs.
            int expectedPositionOfVideo = MainActivity.ikaraPlayer.audioRecorder.getCurrentPosition();

            // sync when out of sync
            if (duetPlayer != null && duetPlayer.isPlaying() && Math.abs(duetPlayer.getCurrentPosition
                    () - expectedPositionOfVideo) > 100 ) {
                duetPlayer.seekTo(expectedPositionOfVideo);
                syncHandler.removeCallbacks(this);
            }else {
                syncHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Common exit step. It stops the sync polling and the background cycle, then closes the screen
     * unless a live recording is still running, in which case RecordingOptionDialog is shown and
     * the screen stays open.
     */
    private void finishWithRecordingCheck() {
        syncHandler.removeCallbacks(syncRunnable);
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            // Only the reference is dropped; the bitmap is not recycled here.
            backgroundBitmap = null;
        }

        backgroundAnimating = false;

        // A recorder is created from the app's sample rate and buffer size when none exists, so
        // the isRunning check below cannot meet a null.
        if (MainActivity.ikaraPlayer.audioRecorder == null) {
            MainActivity.ikaraPlayer.audioRecorder = AudioPlayAndRecord.getInstance(MainActivity.sampleRate, MainActivity.bufferSize);
        }
        if (MainActivity.ikaraPlayer.recording) {

            if (MainActivity.ikaraPlayer.audioRecorder.isRunning()) {
                try {
                    new RecordingOptionDialog(PlayerActivity.this, MainActivity.ikaraPlayer.currentRecording).show();
                } catch (Exception e) {
                    Utils.logException(e);
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /*
     * Background animation
     */

    public class ChangeBackgroundImageRunnable implements Runnable {
        /**
         * The runnable reaches the activity through this weak reference and stops as soon as it is
         * gone or backgroundAnimating is false.
         */
        private WeakReference<PlayerActivity> activityRef;
        private Context context;

        public ChangeBackgroundImageRunnable(PlayerActivity playerFragment, Context context) {
            this.activityRef = new WeakReference<>(playerFragment);
            this.context = context;
        }

        @Override
        public void run() {
            PlayerActivity playerFragment = activityRef.get();
            if (playerFragment != null && playerFragment.backgroundAnimating) {
                // Each tick starts one load task and reposts itself after 10000 ms. A task that
                // returns no bitmap removes the pending post, ending the cycle.
                new ChangeBackground(playerFragment, context).execute();
                playerFragment.uiHandler.postDelayed(this, 10000);
            }
        }
    }

    /**
     * Loads the next background image off the main thread in doInBackground and swaps it in on the
     * main thread in onPostExecute.
     */
    public class ChangeBackground extends AsyncTask {
        private WeakReference<PlayerActivity> activityRef;
        private Context context;

        public ChangeBackground(PlayerActivity playerFragment, Context context) {
            this.activityRef = new WeakReference<>(playerFragment);
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap) result;
            PlayerActivity activity = activityRef.get();
            if (activity != null) {
                if (bitmap != null) {
                    // recycle old one
                    if (activity.backgroundBitmap != null) {
                        activity.backgroundBitmap.recycle();
                    }
                    activity.backgroundImageView.setImageBitmap(bitmap);
                    activity.backgroundBitmap = bitmap;
                } else {
                    // A null result, from a disabled preference or a failed load, stops the cycle.
                    activity.uiHandler.removeCallbacks(activity.backgroundRunnable);
                }
            }
        }

        /**
         * Returns null when the activity is gone or the animated background preference is off.
         * Otherwise it decodes a file from backgroundFiles, or the bundled default image when that
         * array is null or empty. Errors are logged and give null.
         */
        private Bitmap loadBackground () {
            Bitmap bitmap = null;
            try {
                PlayerActivity playerFragment = activityRef.get();
                if (playerFragment != null) {
                    if (playerFragment.preferences.getBoolean("enable_animated_background", true)) {
                        if (playerFragment.backgroundFiles != null && playerFragment.backgroundFiles.length != 0) {
                            // The index comes from Math.random times the file count; the chosen
                            // file is decoded scaled to the screen width. context must be a
                            // PlayerActivity for the cast in this call.
                            int randomNum = 0 + (int)(Math.random() * playerFragment.backgroundFiles.length - 1);
                            bitmap = Utils.decodeSampledBitmap(playerFragment.backgroundFiles[randomNum].getAbsolutePath(), Utils.getScreenSize((PlayerActivity) context).x);
                        } else {
                            AssetManager assets = context.getAssets();
                            try {
                                // The bundled default image is read from the app's assets; an
                                // IOException leaves the bitmap null.
                                InputStream buffer = assets.open("drawable-xhdpi/defaultbackground.jpg");
                                bitmap = BitmapFactory.decodeStream(buffer);
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Utils.logException(e);
            }
            return bitmap;
        }
    }
}
