package zalroria.ikara;

import android.os.Environment;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tulskiy.camomile.audio.formats.mp3.MP3Decoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.PlaybackManager;
import zalroria.ikara.ui.PlayerFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalroria.ikara.ContextMenuItem.*;

/** The drawer's Player: the take sung there is kept, and its menu (per the player's state) does its work. */
public class DrawerPlayerTest extends AppTestCase {
    MainActivity main;
    Song song;
    static PlaybackManager manager() {
        return MainActivity.playbackManager;
    }

    /** From the start: the first song of the search screen, played (or sung) from its song menu in the drawer's Player. */
    void play(int how) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("zalroria.ikara")).setup().get();
        ListView songs = (ListView) main.findViewById(R.id.listView1);
        waitUntil(() -> songs.getAdapter() != null && songs.getCount() > 0);
        song = (Song) songs.getAdapter().getItem(0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        SongsTest.pick(SongsTest.menu(songs, 0), how);
        waitUntil(() -> manager().player.isPlaying() && !manager().busy);
    }

    /** Sings the first song and stops in the Player once the voice is in its file; the take. */
    Recording sing() throws Exception {
        play(RECORD);
        waitUntil(() -> manager().recording.vocalUrl != null && new File(manager().recording.vocalUrl).length() > 0);
        main.findViewById(R.id.stopButton).performClick();
        waitUntil(() -> AudioRecorder.running == null);
        return manager().recording;
    }

    PlayerFragment player() {
        return (PlayerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the Player's menu, checks its rows are the given items and that the player counts it open; picks one. */
    void menu(int pick, int... items) {
        main.findViewById(R.id.menuButton).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        int[] shown = new int[menu.getCount()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = (int) menu.getAdapter().getItemId(i);
        assertArrayEquals(items, shown);
        assertTrue(player().menuOpen);
        SongsTest.pick(menu, pick);
        assertFalse(player().menuOpen);
    }

    /** The take is kept through the start-up cleanup, listed in My recordings, converted there and played over its song. */
    @Test
    public void takeIsListedInMyRecordingsAndPlays() throws Exception {
        final Recording take = sing();
        AppUtils.deleteUnusedFiles(main);
        assertTrue(new File(take.vocalUrl).exists());
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.listView1);
        assertEquals(song.songName + " - " + song.singerName, ((TextView) MyRecordingsTest.rowOf(list, take).findViewById(R.id.songName)).getText().toString());
        MyRecordingsTest.rowOf(list, take).findViewById(R.id.compressButton).performClick();
        waitUntil(() -> take.status == 2);
        MyRecordingsTest.rowOf(list, take).findViewById(R.id.editButton).performClick();
        waitUntil(() -> manager().mode == 2 && manager().recording == take && !manager().busy);
        main.findViewById(R.id.playPauseButton).performClick();
        assertTrue(manager().player.isPlaying());
        menu(PLAY, PLAY, EDIT_RECORDING, DOWNLOAD, RECORDING_OPTIONS, DELETE);
    }

    /** Play/pause: a paused song goes on from where it was paused, not from the start. */
    @Test
    public void pausedSongResumesWhereItWasPaused() throws Exception {
        play(PLAY);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        main.findViewById(R.id.playPauseButton).performClick();
        assertFalse(manager().player.isPlaying());
        int at = manager().player.getPosition();
        assertTrue(at > 0);
        main.findViewById(R.id.playPauseButton).performClick();
        assertTrue(manager().player.isPlaying() && !manager().busy);
        assertEquals(at, manager().player.getPosition());
    }

    /** A song's menu: the lyric chosen from the song's others becomes the song's. */
    @Test
    public void menuChoosesLyric() throws Exception {
        play(PLAY);
        menu(VIEW_LYRICS, VIEW_LYRICS, RATE_LYRICS, EDIT_LYRICS);
        ListView lyrics = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        int other = manager().song.lyrics.indexOf(manager().song.selectedLyric) == 0 ? 1 : 0;
        lyrics.performItemClick(null, other, other);
        assertEquals(manager().song.lyrics.get(other), manager().song.selectedLyric);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A song's menu: the lyric's rating reaches the server. */
    @Test
    public void menuRatesLyric() throws Exception {
        play(PLAY);
        final String key = manager().song.selectedLyric.key;
        final long before = serverLyric(key).totalRating;
        menu(RATE_LYRICS, VIEW_LYRICS, RATE_LYRICS, EDIT_LYRICS);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.reviewStars)).setRating(4);
        ShadowDialog.getLatestDialog().findViewById(R.id.reviewWriteAccept).performClick();
        waitUntil(() -> serverLyric(key).totalRating == before + 4);
    }

    zalroria.ikara.serializable.Lyric serverLyric(String key) throws Exception {
        Song fresh = new Song();
        fresh._id = song._id;
        for (zalroria.ikara.serializable.Lyric l : IkaraApi.refreshSong(main, fresh).lyrics)
            if (l.key.equals(key))
                return l;
        return null;
    }

    /** The take's menu: it is converted to MP3, then uploaded through the old uploader and registered on the server. */
    @Test
    public void menuConvertsThenUploadsTake() throws Exception {
        final Recording take = sing();
        final String sung = take.vocalUrl;
        menu(CONVERT, CONVERT, DELETE);
        waitUntil(() -> take.status == 2 && !take.vocalUrl.equals(sung));
        assertTrue(new MP3Decoder().open(new File(take.vocalUrl)));
        menu(UPLOAD, UPLOAD, DELETE);
        ShadowDialog.getLatestDialog().findViewById(R.id.uploadButton).performClick();
        waitUntil(() -> take.status == 4);
        Recording online = MyRecordingsTest.recording(take.recordingId);
        assertEquals(song._id, (long) online.songId);
        try (InputStream in = new URL(System.getProperty("ikara.server") + new URL(online.onlineVocalUrl).getPath()).openStream()) {
            assertTrue(Arrays.equals(Files.readAllBytes(new File(take.vocalUrl).toPath()), in.readAllBytes()));
        }
    }
}
