package zalroria.ikara;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tulskiy.camomile.audio.formats.mp3.MP3Decoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.CheckDelayAcitivity;
import zalroria.ikara.ui.ConfirmSaveRecordingDialog;
import zalroria.ikara.ui.DownloadService;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.PlayerActivity;
import zalroria.ikara.ui.PreparePlayerActivity;
import zalroria.ikara.ui.SearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Player and recording: the pre-recording room, the recording screen, the latency check. */
public class PlayerTest extends AppTestCase {
    MainActivity main;
    Song song;
    PreparePlayerActivity room;

    Song firstSong() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage("zalroria.ikara")).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SearchFragment.songs != null && !SearchFragment.songs.isEmpty();
            }
        });
        return SearchFragment.songs.get(0);
    }

    /** The room for the first song, as ChooseTypeRecordingActivity's solo button opens it: its track downloaded, record pressed. */
    Intent recordInRoom() throws Exception {
        song = firstSong();
        // the data folder outlives a test in this JVM; each test fetches the track afresh
        if (song.localSongUrl != null)
            new File(song.localSongUrl).delete();
        MainActivity.ikaraPlayer.performanceType = "SOLO";
        Intent prepare = new Intent(main, PreparePlayerActivity.class);
        Bundle b = new Bundle();
        b.putInt("tone", 0);
        b.putSerializable("song", song);
        prepare.putExtras(b);
        room = Robolectric.buildActivity(PreparePlayerActivity.class, prepare).create().start().postCreate(null).resume().get();
        Intent download = shadowOf(room).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(0, download.getIntExtra("type", -1));
        Robolectric.buildIntentService(DownloadService.class, download).create().get().onStartCommand(download, 0, 1);
        final View record = room.findViewById(R.id.zalroria_ui_prepareplayeractivity_recordsongbutton);
        // the enabled record button blinks forever, so the looper is stepped, not idled
        stepUntil(new Callable<Boolean>() {
            public Boolean call() {
                return record.isEnabled();
            }
        });
        record.clearAnimation();
        assertEquals(View.VISIBLE, record.getVisibility());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.localSongUrl), new ShadowMediaPlayer.MediaInfo(60000, 0));
        record.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Runs the main looper's tasks as they come (other threads post to it) until the condition holds. */
    static void stepUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(20);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void roomDownloadsTrackThenOpensRecording() throws Exception {
        Intent sing = recordInRoom();
        assertEquals(PlayerActivity.class.getName(), sing.getComponent().getClassName());
        assertTrue(MainActivity.ikaraPlayer.recording);
        assertEquals("AUDIO_RECORDING", MainActivity.ikaraPlayer.recordingType);
        assertTrue(room.isFinishing());
    }

    /** The track, 16 s long, plays through after the countdown, to where the take is offered for saving. */
    static void takeRunsToItsEnd() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(16000, 0);
            }
        });
        stepUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ConfirmSaveRecordingDialog;
            }
        });
    }

    /** The take runs the track through after the countdown, is kept, saved through the provider and played back for editing. */
    @Test
    public void takeIsRecordedSavedListedAndPlayedBack() throws Exception {
        ActivityController<PlayerActivity> singing = Robolectric.buildActivity(PlayerActivity.class, recordInRoom()).setup();
        PlayerActivity sing = singing.get();
        final Recording take = MainActivity.ikaraPlayer.currentRecording;
        takeRunsToItsEnd();
        assertTrue(new File(take.vocalUrl).length() > 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        stepUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.ikaraPlayer.mode == PlayerActivity.MODE_RECORDING;
            }
        });
        Cursor listed = main.getContentResolver().query(Uri.parse("content://zalroria.ikara/recordings/" + take._id), null, null, null, null);
        assertTrue(listed.moveToFirst());
        assertEquals(take.vocalUrl, listed.getString(listed.getColumnIndex("vocalUrl")));
        listed.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((SeekBar) sing.findViewById(R.id.progress_bar)).getProgress() > 0);

        sing.findViewById(R.id.delay_decrease_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit).performClick();
        assertEquals(CheckDelayAcitivity.class.getName(), shadowOf(sing).getNextStartedActivity().getComponent().getClassName());
        singing.pause().resume(); // back from the delay check, the take plays again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        singing.pause().resume(); // and a later return leaves it playing
        SeekBar progress = (SeekBar) sing.findViewById(R.id.progress_bar);
        int at = progress.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(progress.getProgress() > at);
    }

    /** A song whose lyrics are fetched again but which the server no longer has: the take still runs to its end. */
    @Test
    public void takeRunsWhenTheServerNoLongerHasTheSong() throws Exception {
        Robolectric.buildActivity(PlayerActivity.class, recordInRoom()).setup();
        MainActivity.ikaraPlayer.currentSong.lyrics = new ArrayList<>();
        MainActivity.ikaraPlayer.currentSong._id = -1;
        takeRunsToItsEnd();
    }

    /** The first song opened, the latency check's reference beat copied and its permissions granted; gives the beat. */
    private File readyForLatencyCheck() throws Exception {
        firstSong();
        final File reference = new File(MainActivity.appDataPath + "sinewave.mp3");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return reference.length() > 0;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.INTERNET, "com.samsung.android.sdk.professionalaudio.permission.START_MONITOR_SERVICE",
                "com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY");
        return reference;
    }

    /** The latency check plays its beats and finds them again in what the microphone heard, 200 ms late; the value and its done button show. */
    @Test
    public void latencyCheckMeasuresAndKeepsTheDelay() throws Exception {
        ShadowAudioRecord.setSource(hearing(readyForLatencyCheck(), 200));
        CheckDelayAcitivity check = Robolectric.buildActivity(CheckDelayAcitivity.class).setup().get();
        final TextView button = (TextView) check.findViewById(R.id.button);
        button.performClick();
        stepUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !button.getText().toString().equals("Stop");
            }
        });
        assertEquals("Hoàn Thành", button.getText().toString());
        assertReadable(picture(check.getWindow(), "latency"), check.findViewById(R.id.messageText));
        tap(check.getWindow(), button);
        int measured = PreferenceManager.getDefaultSharedPreferences(check).getInt("audioLatency", -1);
        assertTrue("measured " + measured, measured >= 200 && measured < 300);
        assertTrue(check.isFinishing());
    }

    /** Storage and microphone refused: leaving the latency check closes it. */
    @Test
    public void latencyCheckLeftWithoutPermissionsCloses() throws Exception {
        Robolectric.buildActivity(CheckDelayAcitivity.class).setup().destroy();
    }

    /** Stop during a measurement stops it instead of starting it again. */
    @Test
    public void latencyCheckStopsOnStop() throws Exception {
        readyForLatencyCheck();
        TextView button = (TextView) Robolectric.buildActivity(CheckDelayAcitivity.class).setup().get().findViewById(R.id.button);
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        button.performClick();
        assertEquals("Play", button.getText().toString());
    }

    /** What the microphone hears: low noise, and the reference's left channel arriving delayMs late. */
    static ShadowAudioRecord.AudioRecordSource hearing(File reference, int delayMs) {
        MP3Decoder decoder = new MP3Decoder();
        decoder.open(reference, 44100);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (decoder.getCurrentSample() < decoder.getTotalSamples())
            pcm.write(buffer, 0, decoder.decode(buffer));
        final byte[] played = pcm.toByteArray();
        final int lateFrames = 44100 * delayMs / 1000;
        final Random noise = new Random(1);
        return new ShadowAudioRecord.AudioRecordSource() {
            int frame;

            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, frame++) {
                    int at = (frame - lateFrames) * 4;
                    int heard = at >= 0 && at < played.length ? (short) ((played[at] & 0xFF) | (played[at + 1] << 8)) / 2 : 0;
                    data[offset + i] = (short) (heard + noise.nextInt(401) - 200);
                }
                return size;
            }
        };
    }
}
