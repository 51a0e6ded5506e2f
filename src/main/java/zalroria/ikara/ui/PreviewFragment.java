/*
 * Previews the lyrics being edited against the song's audio. loadLyrics prepares the editor
 * activity's lines for a KaraokeDisplay and, until a load succeeds, starts a background task that
 * builds a MediaPlayer for the song. The play button toggles playback and the repeating
 * progressUpdater, which every 100 ms pushes the player position, shifted by the user's lyric
 * offset, into the display, the time text and the seek bar. The player, handler, updater, offset
 * and the views the updater touches are static, so all instances of the fragment share them, and
 * releasePlayer frees the shared player.
 */
package zalroria.ikara.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Line;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.lyrics.KaraokeDisplay;

@SuppressLint("SetJavaScriptEnabled")
public class PreviewFragment extends Fragment {

    /**
     * Self-reposting tick built in the static block; there is one copy, so
     * removeCallbacks(progressUpdater) on the shared handler stops it from anywhere.
     */
    public static Runnable progressUpdater;
    /**
     * Lyric shift in steps of 100 ms, changed by the minus and plus buttons; positive values make
     * the display act as if the song were further along than the audio.
     */
    public static int lyricOffset = 0;
    /**
     * All posting and removal of progressUpdater goes through this one handler.
     */
    public static Handler handler = new Handler();
    public static MediaPlayer mediaPlayer = null;
    private static android.widget.SeekBar seekBar;
    /**
     * Formatted total length, set once the song is prepared and reused on every tick.
     */
    private static String durationText = null;
    private static String currentTimeText = null;
    private static TextView timeText;
    private static KaraokeDisplay karaokeDisplay;
    private Context context;
    private SharedPreferences preferences = null;
    private LinearLayout lyricsContainer;
    /**
     * Set only after a successful load, so a failed load is tried again on the next loadLyrics
     * call.
     */
    private boolean songLoaded = false;
    private ImageButton minusButton;
    private ImageButton plusButton;
    private TextView offsetText;
    private ImageButton playButton;

    /**
     * Stops the shared player if it is playing, then releases it; an IllegalStateException from a
     * player in the wrong state is only logged.
     */
    public static void releasePlayer() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                mediaPlayer.stop();

            if (mediaPlayer != null)
                mediaPlayer.release();
        } catch (IllegalStateException e) {
            Utils.logException(e);

        }
    }

    /**
     * Runs every 100ms while the player is playing to update the karaoke display, the time text and the seek bar
     * with the player's current position.
     */
    static {
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer.isPlaying()) {
                        // Reposting before the updates keeps the 100 ms cadence; when the player
                        // is not playing nothing is posted and the loop ends until something posts
                        // it again.
                        handler.postDelayed(this, 100);
                        int mPlayerCurrentPosition = mediaPlayer.getCurrentPosition();
                        // Player position in ms plus the offset in 100 ms steps, converted to
                        // seconds: 12340 ms with offset -3 gives (12340 - 300) / 1000 = 12.04.
                        float newPos = ((float) mPlayerCurrentPosition + PreviewFragment.lyricOffset * 100) / 1000.0f;
                        karaokeDisplay.updatePosition(newPos);
                        currentTimeText = Utils.formatMillis(mPlayerCurrentPosition);
                        timeText.setText(currentTimeText + "/" + durationText);
                        // The seek bar max is the duration in ms, so progress takes the raw
                        // position, not the offset one.
                        seekBar.setProgress(mPlayerCurrentPosition);
                    }
                } catch (IllegalStateException e) {
                    Utils.logException(e);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        View v = inflater.inflate(R.layout.preview_fragment, container, false);

        // Create karaoke display
        lyricsContainer = (LinearLayout) v.findViewById(R.id.lyricsContainer);
        // The display is static so the static updater can reach it; each new view replaces the one
        // used by earlier instances.
        karaokeDisplay = new KaraokeDisplay();
        // The hosting activity must be a LyricsEditorActivity, or this cast throws.
        karaokeDisplay.attachViews((LyricsEditorActivity) context, lyricsContainer);
        playButton = (ImageButton) v.findViewById(R.id.playButton);
        timeText = (TextView) v.findViewById(R.id.timeText);
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        minusButton = (ImageButton) v.findViewById(R.id.minusButton);
        plusButton = (ImageButton) v.findViewById(R.id.plusButton);
        offsetText = (TextView) v.findViewById(R.id.offsetText);

        minusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The offset is read on the next tick, so changes apply without restarting
                // playback.
                lyricOffset--;
                offsetText.setText(String.valueOf(lyricOffset));
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                lyricOffset++;
                offsetText.setText(String.valueOf(lyricOffset));
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Does nothing until PlaySongById has created a player.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            playButton.setBackgroundResource(R.drawable.play_button_drawable);
                            // Pausing disables seeking and stops the tick, so the display stays
                            // where it was.
                            seekBar.setEnabled(false);

                            if (handler != null && progressUpdater != null)
                                handler.removeCallbacks(progressUpdater);
                        } else {
                            // The display is reset here and redrawn from the current position by
                            // the tick posted for 100 ms later.
                            mediaPlayer.start();
                            handler.postDelayed(progressUpdater, 100);
                            playButton.setBackgroundResource(R.drawable.pause_button_drawable);
                            seekBar.setEnabled(true);
                            karaokeDisplay.reset();
                        }
                    }
                } catch (IllegalStateException e) {
                    Utils.logException(e);

                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // Seeks only while playing; the seek bar progress is a position in ms, and the
                    // display is reset so the next tick redraws it from the new position.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        int mPlayerCurrentPosition = seekBar.getProgress();
                        mediaPlayer.seekTo(mPlayerCurrentPosition);
                        karaokeDisplay.reset();
                    }
                } catch (IllegalStateException e) {
                    Utils.logException(e);
                }
            }
        });

        // Each lyric colour comes from preferences, falling back to a fixed default when unset,
        // and is converted to ARGB before reaching the display.
        int colorOfMaleLyric = preferences.getInt("color_of_male_lyric",
                ColorPickerPreference.convertToColorInt("#ff065BC4"));
        int colorOfFeMaleLyric = preferences.getInt("color_of_female_lyric",
                ColorPickerPreference.convertToColorInt("#ffff00ff"));
        int colorOfDuetLyric = preferences.getInt("color_of_duet_lyric",
                ColorPickerPreference.convertToColorInt("#ff4CB749"));
        karaokeDisplay.setColors(
                ColorPickerPreference.convertToARGB(colorOfMaleLyric),
                ColorPickerPreference.convertToARGB(colorOfFeMaleLyric),
                ColorPickerPreference.convertToARGB(colorOfDuetLyric),
                true);

        return v;
    }

    /**
     * Splits lines with a limit of 30, simplifies them and shows them at size 50; the audio is
     * loaded only if no earlier load succeeded.
     */
    public final void loadLyrics() {
        // Reads the editor activity's lines on each call, so calling again after edits refreshes
        // the preview.
        ArrayList<Line> lines = ((LyricsEditorActivity) context).lines;
        lines = Utils.splitLongLines(lines, 30);
        lines = Utils.toSimpleLines(lines);
        karaokeDisplay.setLyricsWithFontSize(lines, 50);
        if (!songLoaded) {
            new PlaySongById().execute(((LyricsEditorActivity) context).song);
        }
    }

    /**
     * Same pause path as the play button, callable from outside the fragment; it does nothing when
     * nothing is playing.
     */
    public final void pausePlayback() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setBackgroundResource(R.drawable.play_button_drawable);
                seekBar.setEnabled(false);

                if (handler != null && progressUpdater != null)
                    handler.removeCallbacks(progressUpdater);

            }
        } catch (IllegalStateException e) {
            Utils.logException(e);
        }
    }

    /**
     * Replaces the shared player with one for the given song: setup runs in doInBackground,
     * control updates or the failure toast in onPostExecute, with a progress dialog shown in
     * between.
     */
    private class PlaySongById extends AsyncTask<Song, Void, String> {

        private Song song;
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Song... songs) {
            song = songs[0];

            try {
                // Any previous player is stopped and released first, and its tick removed, before
                // the new player takes the shared field.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.stop();

                    mediaPlayer.release();
                }
            } catch (IllegalStateException e) {
                Utils.logException(e);
            }

            if (handler != null && progressUpdater != null)
                handler.removeCallbacks(progressUpdater);

            String result = "SUCCESSFUL";
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Source order: a local file path first, then a songUrl containing the package
                // name, opened as a file path; anything else is handed to the player as a string.
                // File sources go in as descriptors and the stream is closed once setDataSource
                // returns.
                if (song.localSongUrl != null) {
                    FileInputStream fis = new FileInputStream(song.localSongUrl);
                    try {
                        mediaPlayer.setDataSource(fis.getFD());
                    } finally {
                        fis.close();
                    }
                } else if (song.songUrl != null && song.songUrl.contains("zalroria.ikara")) {
                    FileInputStream fis = new FileInputStream(song.songUrl);
                    try {
                        mediaPlayer.setDataSource(fis.getFD());
                    } finally {
                        fis.close();
                    }
                } else {
                    mediaPlayer.setDataSource(song.songUrl);
                }
                mediaPlayer.setLooping(false);
                // prepare blocks until the source is ready; running it in doInBackground keeps
                // that wait off the main thread.
                mediaPlayer.prepare(); // might take long! (for buffering,
                // etc)
                mediaPlayer.setVolume(1.0f, 1.0f);
                // At the end of the track the controls return to the paused state and ticking
                // stops.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playButton.setBackgroundResource(R.drawable.play_button_drawable);
                        seekBar.setEnabled(false);

                        if (handler != null && progressUpdater != null)
                            handler.removeCallbacks(progressUpdater);

                    }
                });

                // The player has not been started yet, so this first tick finds it not playing and
                // does not repost.
                handler.postDelayed(progressUpdater, 100);
            } catch (IOException e) {
                Utils.logException(e);

                // Both failure kinds map to the same result string that onPostExecute checks.
                result = "UNSUCCESSFUL";
            } catch (IllegalStateException e) {
                Utils.logException(e);

                result = "UNSUCCESSFUL";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("SUCCESSFUL")) {

                try {
                    playButton.setBackgroundResource(R.drawable.play_button_drawable);
                    seekBar.setEnabled(false);
                    // The duration in ms sets both the seek bar range and the second half of the
                    // time text.
                    durationText = Utils.formatMillis(mediaPlayer.getDuration());
                    seekBar.setMax(mediaPlayer.getDuration());
                    // songLoaded is set only here, after a successful prepare.
                    songLoaded = true;
                } catch (IllegalStateException e) {
                    Utils.logException(e);
                }
            } else if (result.equals("UNSUCCESSFUL")) {
                Utils.showToast(context, String.format(context.getResources().getString(R.string.activity_player_notice_cant_play_song_by_id),
                        song.songName));
            }
            // The dialog is dismissed on every outcome.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", "Loading. Please wait...", true);
            // Back can cancel the dialog but touching outside cannot; cancelling only closes the
            // dialog and leaves the task running.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }
}
