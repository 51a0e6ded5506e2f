/*
 * Plays a song while the user times lyrics against it: the play button, the seek bar and four
 * lyric buttons drive one MediaPlayer and a LyricsShowView, converting between player milliseconds
 * and the view's float seconds. The player, a Handler and a self-rescheduling progress runnable
 * are static, so every instance of the fragment and static callers such as releasePlayer share
 * them. loadLyrics needs onCreateView to have run and a host that is a LyricsEditorActivity; it
 * hands the song to a background task that replaces the player. The four lyric buttons are enabled
 * only while the play button shows the pause icon, and pausing or reaching the end removes the
 * progress runnable.
 */
package zalroria.ikara.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Song;

public class SyncFragment extends Fragment {
    /**
     * Shared by all instances; PlaySongById releases and replaces it, so other code must not keep
     * its own reference to an old player.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Created when the class initialises, and it posts to the looper of that thread; the
     * background task also posts through it.
     */
    public static Handler handler = new Handler();
    private static SeekBar seekBar;
    private static TextView timeText;
    /**
     * Formatted total length, set once a song is prepared and reused by every progress tick.
     */
    private static String duration = null;
    private static String currentTime = null;
    /**
     * Refreshes the time label and seek bar every 100 ms while playing and reschedules itself only
     * while the player is playing, so it stops on its own after a pause or the end of the song.
     */
    public static Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (mediaPlayer.isPlaying()) {
                    // Rescheduling happens before the UI update, so a failing update below does
                    // not end the loop.
                    handler.postDelayed(this, 100); // Looping the thread after 0.1
                    // second
                    int curr = mediaPlayer.getCurrentPosition();
                    currentTime = Utils.formatMillis(curr);
                    timeText.setText(currentTime + "/" + duration);
                    // Seek bar progress is in milliseconds because its max is set to the player's
                    // duration in milliseconds.
                    seekBar.setProgress(curr);
                }
            } catch (IllegalStateException ex) {
                Utils.logException(ex);
            }
        }
    };
    private Context context;
    private ImageButton playButton;
    private Button markButton;
    private Button clearButton;
    private Button jumpButton;
    private Button seekButton;
    private LyricsShowView lyricsView;
    /**
     * Per instance, unlike the player, so a new fragment loads the song again even if the static
     * player still holds it.
     */
    private boolean songLoaded = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the dialogs, toasts and the cast to LyricsEditorActivity in loadLyrics.
        context = getActivity();

        View v = inflater.inflate(R.layout.fragmentsync, container, false);

        lyricsView = (LyricsShowView) v.findViewById(R.id.lyricsview);

        markButton = (Button) v.findViewById(R.id.btnMark);
        clearButton = (Button) v.findViewById(R.id.btnClear);
        seekButton = (Button) v.findViewById(R.id.btnSeek);
        jumpButton = (Button) v.findViewById(R.id.btnJump);

        markButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The lyrics view works in seconds: a position of 12345 ms is passed as 12.345f.
                lyricsView.markWord((float) mediaPlayer.getCurrentPosition() / 1000L);
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                lyricsView.clearMark();
            }
        });

        seekButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The view picks a target from the current time in seconds; it is turned back into
                // milliseconds, so 12.3456 s becomes Math.round(12345.6) = 12346 ms.
                float destinatedPosition = lyricsView.getSeekPosition((float) mediaPlayer.getCurrentPosition() / 1000L);
                mediaPlayer.seekTo(Math.round(destinatedPosition * 1000L));
            }
        });

        jumpButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                mediaPlayer.getCurrentPosition();
                // A null result means there is no target, and the player is left where it is.
                Float destinatedPosition = lyricsView.getJumpPosition();
                if (destinatedPosition != null) {
                    mediaPlayer.seekTo(Math.round(destinatedPosition * 1000L));
                }
            }
        });

        playButton = (ImageButton) v.findViewById(R.id.btnPlay);
        timeText = (TextView) v.findViewById(R.id.timeText);
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);

        // Toggles playback; does nothing until a player exists, and an IllegalStateException from
        // an unprepared or released player is only logged.
        playButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            playButton.setBackgroundResource(R.drawable.ic_media_play);
                            markButton.setEnabled(false);
                            clearButton.setEnabled(false);
                            jumpButton.setEnabled(false);
                            seekButton.setEnabled(false);

                            // Removing the runnable on pause keeps a stale tick from running after
                            // the next start.
                            if (handler != null && progressUpdater != null) {
                                handler.removeCallbacks(progressUpdater);
                            }
                        } else {
                            mediaPlayer.start();
                            // Any pending tick is removed before posting, so repeated presses
                            // never leave two copies of the runnable rescheduling themselves and
                            // updating twice as often.
                            if (handler != null && progressUpdater != null) {
                                handler.removeCallbacks(progressUpdater);
                            }
                            handler.postDelayed(progressUpdater, 100);

                            playButton.setBackgroundResource(R.drawable.ic_media_pause);
                            markButton.setEnabled(true);
                            clearButton.setEnabled(true);
                            jumpButton.setEnabled(true);
                            seekButton.setEnabled(true);
                        }
                    }
                } catch (IllegalStateException ex) {
                    Utils.logException(ex);
                }

            }
        });

        // Only the release of a drag acts; moving the thumb updates nothing until the user lets
        // go.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    if (mediaPlayer != null) {
                        int seekto = seekBar.getProgress();

                        // Releasing the thumb always resumes playback, even if the song was
                        // paused.
                        mediaPlayer.start();
                        mediaPlayer.seekTo(seekto);

                        // The lyrics view follows the new position in seconds, e.g. progress 30000
                        // becomes 30.0f.
                        lyricsView.syncToTime((float) seekto / 1000L);

                        if (handler != null && progressUpdater != null) {
                            handler.removeCallbacks(progressUpdater);
                        }
                        // Restarts the progress loop with a single pending copy, as the play
                        // button does.
                        handler.postDelayed(progressUpdater, 100);

                        playButton.setBackgroundResource(R.drawable.ic_media_pause);
                        markButton.setEnabled(true);
                        clearButton.setEnabled(true);
                        jumpButton.setEnabled(true);
                        seekButton.setEnabled(true);
                    }
                } catch (IllegalStateException ex) {
                    Utils.logException(ex);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // If a player from an earlier instance is still playing, it is paused here so the new
        // view's controls start in the paused state.
        pausePlayback();
        return v;
    }

    /**
     * Shows the host's lyrics and, the first time for this instance, starts loading the song and
     * puts the current line and word back at the start; later calls only refresh the lyrics.
     */
    public final void loadLyrics() {
        lyricsView.setLyrics(((LyricsEditorActivity) context).lyrics, ((LyricsEditorActivity) context).lyricsData);
        if (!songLoaded) {
            Song s = ((LyricsEditorActivity) context).song;
            // Runs in the background; songLoaded becomes true only after a successful load, so a
            // call before that finishes starts another load.
            new PlaySongById().execute(s);
            lyricsView.setCurrentLine(0);
            lyricsView.setCurrentWord(0);
        }
    }

    /**
     * Moves the player to the stored time of a word, given by line and word index; nothing happens
     * when there is no player or the word has no time.
     */
    public final void seekToWord(int lineIndex, int wordIndex) {
        if (mediaPlayer != null) {
            Float destinatedPosition = lyricsView.getWordPosition(lineIndex, wordIndex);
            if (destinatedPosition != null) {
                // While playing, a plain seek is enough because the progress loop updates the seek
                // bar.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(Math.round(destinatedPosition * 1000L));
                } else {
                    // While paused, the player is started, seeked and then paused by a one-shot
                    // listener that removes itself, so it rests on the word still paused.
                    mediaPlayer.start();
                    mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            mp.pause();
                            mp.setOnSeekCompleteListener(null);
                        }
                    });
                    mediaPlayer.seekTo(Math.round(destinatedPosition * 1000L));

                    // Set by hand because the progress loop is not running while paused.
                    seekBar.setProgress(Math.round(destinatedPosition * 1000L));
                }
            }
        }
    }

    /**
     * Pauses only a playing player and puts the controls in the paused state; calls before any
     * song is loaded do nothing.
     */
    public final void pausePlayback() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setBackgroundResource(R.drawable.ic_media_play);
                markButton.setEnabled(false);
                clearButton.setEnabled(false);
                jumpButton.setEnabled(false);
                seekButton.setEnabled(false);

                if (handler != null && progressUpdater != null) {
                    handler.removeCallbacks(progressUpdater);
                }
            }
        } catch (IllegalStateException ex) {
            Utils.logException(ex);
        }
    }

    /**
     * Replaces the shared player with one prepared for the given song off the UI thread, then
     * updates the controls on the UI thread; a progress dialog covers the load.
     */
    private class PlaySongById extends AsyncTask<Song, Integer, String> {
        private ProgressDialog progressDialog;
        private Song song;

        @Override
        protected String doInBackground(Song... params) {
            song = params[0];
            try {
                // The old player is stopped and released first; a failure here is logged and the
                // new player is still created.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                }
            } catch (IllegalStateException ex) {
                Utils.logException(ex);
            }

            if (handler != null && progressUpdater != null) {
                handler.removeCallbacks(progressUpdater);
            }
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // A local copy is preferred; file paths are opened and passed as a file
                // descriptor, and closing the stream after setDataSource returns is allowed
                // because the player keeps its own reference.
                if (song.localSongUrl != null) {
                    FileInputStream fis = new FileInputStream(song.localSongUrl);
                    try {
                        mediaPlayer.setDataSource(fis.getFD());
                    } finally {
                        fis.close();
                    }
                } else if (song.songUrl != null && song.songUrl.contains("zalroria.ikara")) {
                    // A songUrl containing zalroria.ikara is opened as a local file path as well.
                    FileInputStream fis = new FileInputStream(song.songUrl);
                    try {
                        mediaPlayer.setDataSource(fis.getFD());
                    } finally {
                        fis.close();
                    }
                } else {
                    // Any other songUrl is handed to the player as a path or address string.
                    mediaPlayer.setDataSource(song.songUrl);
                }

                mediaPlayer.setLooping(false);
                // Blocks this background thread until the source is ready; an IOException or
                // IllegalStateException ends the load as UNSUCCESSFUL.
                mediaPlayer.prepare();
                mediaPlayer.setVolume(1f, 1f);

                // At the end of the song the controls return to the paused state and the progress
                // loop stops.
                mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        playButton.setBackgroundResource(R.drawable.ic_media_play);
                        markButton.setEnabled(false);
                        clearButton.setEnabled(false);
                        jumpButton.setEnabled(false);
                        seekButton.setEnabled(false);

                        if (handler != null && progressUpdater != null) {
                            handler.removeCallbacks(progressUpdater);
                        }
                    }
                });
                // The new player is not started yet, so this first tick finds it not playing and
                // does not reschedule.
                handler.postDelayed(progressUpdater, 100);

                return "SUCCESSFUL";
            } catch (IOException e) {
                e.printStackTrace();
                return "UNSUCCESSFUL";
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return "UNSUCCESSFUL";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Only the two result strings from doInBackground are produced, so one branch always
            // runs.
            if (result.equals("SUCCESSFUL")) {
                try {
                    playButton.setBackgroundResource(R.drawable.ic_media_play);
                    markButton.setEnabled(false);
                    clearButton.setEnabled(false);
                    jumpButton.setEnabled(false);
                    seekButton.setEnabled(false);

                    // Duration is read in milliseconds and used both for the label and as the seek
                    // bar max.
                    duration = Utils.formatMillis(mediaPlayer.getDuration());
                    seekBar.setMax(mediaPlayer.getDuration());
                    songLoaded = true;
                } catch (IllegalStateException ex) {
                    Utils.logException(ex);
                }
            } else if (result.equals("UNSUCCESSFUL")) {
                // The song's name is filled into the song_was_not_found text.
                Utils.showToast(context, String.format(context.getResources().getString(R.string.song_was_not_found), song.songName));
            }

            // The dialog is dismissed after both outcomes.
            progressDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate dialog; the back button can close it but a touch outside cannot.
            progressDialog = ProgressDialog.show(context, "", "Loading. Please wait...", true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }

    }

    /**
     * Stops and releases the shared player; callable without an instance, and an
     * IllegalStateException is logged.
     */
    public static void releasePlayer() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (IllegalStateException ex) {
            Utils.logException(ex);
        }
    }
}
