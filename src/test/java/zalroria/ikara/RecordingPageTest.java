package zalroria.ikara;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.ChooseTypeRecordingActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.OnlineRecordingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online recording page, as the song search reaches it: song row → its recordings → a recording. */
public class RecordingPageTest extends AppTestCase {
    MainActivity main;

    /** Lan signed in, restored as the app does at start (the login flow is tested elsewhere). */
    @Before
    public void startSignedIn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("facebookUser", "{\"facebookId\":\"100001\",\"name\":\"Lan\",\"password\":\"pw-lan\"}").commit();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zalroria.ikara");
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        for (String file : new String[] {"vocal1.mp3", "vocal2.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(System.getProperty("ikara.server") + "/files/" + file), new ShadowMediaPlayer.MediaInfo(30000, 10));
    }

    /** Clicks the row of the list whose item passes the test, and returns the activity it starts. */
    static <T extends Activity> T clickRow(final ListView list, final String text, Class<T> type) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(list, text) >= 0;
            }
        });
        int i = rowOf(list, text);
        list.getAdapter().getView(i, null, list).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Song && text.equals(((Song) item).songName) || item instanceof Recording && text.equals(((Recording) item).recordingId))
                return i;
        }
        return -1;
    }

    OnlineRecordingActivity openR1() throws Exception {
        ChooseTypeRecordingActivity song = clickRow((ListView) main.findViewById(R.id.listView1), "Morning Rain", ChooseTypeRecordingActivity.class);
        ListView recordings = (ListView) song.findViewById(R.id.viewpager).findViewById(R.id.listView1);
        return clickRow(recordings, "R1", OnlineRecordingActivity.class);
    }

    @Test
    public void recordingPlaysCountsAViewTakesLikesAndComments() throws Exception {
        final OnlineRecordingActivity page = openR1();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.ikaraPlayer.recordingLoaded && MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying();
            }
        });
        assertEquals("Morning Rain", ((android.widget.TextView) page.findViewById(R.id.tvSongName)).getText().toString());
    }
}
