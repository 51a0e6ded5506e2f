package zalroria.ikara;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import zalroria.ikara.serializable.Song;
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

    @Test
    public void roomDownloadsTrackThenOpensRecording() throws Exception {
        Song song = firstSong();
        // as ChooseTypeRecordingActivity's solo button opens the room
        MainActivity.ikaraPlayer.performanceType = "SOLO";
        Intent prepare = new Intent(main, PreparePlayerActivity.class);
        Bundle b = new Bundle();
        b.putInt("tone", 0);
        b.putSerializable("song", song);
        prepare.putExtras(b);
        final PreparePlayerActivity room = Robolectric.buildActivity(PreparePlayerActivity.class, prepare).create().start().postCreate(null).resume().get();
        Intent download = shadowOf(room).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(0, download.getIntExtra("type", -1));
        Robolectric.buildIntentService(DownloadService.class, download).create().get().onStartCommand(download, 0, 1);
        final View record = room.findViewById(R.id.zalroria_ui_prepareplayeractivity_recordsongbutton);
        // the enabled record button blinks forever, so the looper is stepped, not idled
        long end = System.currentTimeMillis() + 15000;
        while (!record.isEnabled() && System.currentTimeMillis() < end)
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(20);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        record.clearAnimation();
        assertEquals(View.VISIBLE, record.getVisibility());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.localSongUrl), new ShadowMediaPlayer.MediaInfo(60000, 0));
        record.performClick();
        Intent sing = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), sing.getComponent().getClassName());
        assertTrue(MainActivity.ikaraPlayer.recording);
        assertEquals("AUDIO_RECORDING", MainActivity.ikaraPlayer.recordingType);
        assertTrue(room.isFinishing());
    }
}
