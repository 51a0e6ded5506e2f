package zalroria.ikara;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;

import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.UploadRecordingRequest;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.HelloFacebookSampleActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.MyRecordingFragment;
import zalroria.ikara.ui.PlayerActivity;
import zalroria.ikara.ui.RecordingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My recordings: the personal page's list and the drawer's list with its menu (the picker is in ChatTest). */
public class MyRecordingsTest extends AppTestCase {
    MainActivity main;

    /** The lists are kept for the life of the process: each test starts them as a fresh process would. */
    @Before
    public void freshLists() throws Exception {
        MyRecordingFragment.recordings.clear();
        MyRecordingFragment.loadedCount = 0;
        RecordingFragment.recordings.clear();
        for (String name : new String[]{"firstLoad", "pageOffset"}) {
            Field field = RecordingFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("firstLoad") ? (Object) true : (Object) 0);
        }
    }

    /** Starts the app with two local recordings (saved as finishRecording saves them) and signs in as Lan on the personal page. */
    void start() throws Exception {
        saveLocal("Morning Rain", 1);
        saveLocal("River Lights", 2);
        main = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("zalroria.ikara")).setup().get();
        System.setProperty("facebook.profile", "100001|Lan");
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(9);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.connectButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.facebook_login_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.currentUser.password != null;
            }
        });
    }

    static Recording saveLocal(String songName, long songId) throws Exception {
        Recording r = new Recording();
        r.song = new Song();
        r.song._id = songId;
        r.song.songName = songName;
        r.vocalUrl = MainActivity.appDataPath + songName.replace(' ', '_') + ".mp3";
        new File(MainActivity.appDataPath).mkdirs();
        FileOutputStream out = new FileOutputStream(r.vocalUrl);
        out.write(new byte[2048]);
        out.close();
        r.status = 2;
        r.typeRecoring = "AUDIO_RECORDING";
        r.performanceType = "SOLO";
        r.owner = new User();
        r.owner.name = "Lan";
        r.recordingTime = new Date();
        r._id = Utils.saveRecording(RuntimeEnvironment.getApplication(), r);
        return r;
    }

    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The personal page's tab lists the local recordings (newest first) and the online ones; a local one is deleted
     * after the confirmation or plays; a private online one is made public.
     */
    @Test
    public void personalPageListsDeletesAndPlaysRecordings() throws Exception {
        final Recording hidden = online(uploadedByLan(7, "PRIVATE"));
        start();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(9);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MyRecordingFragment.recordings.contains(hidden) && list.getAdapter().getItemCount() == MyRecordingFragment.recordings.size() + 3;
            }
        });
        assertEquals("River Lights - Lan", ((TextView) row(list, 2).findViewById(R.id.songName)).getText().toString());
        assertEquals("Morning Rain - Lan", ((TextView) row(list, 3).findViewById(R.id.songName)).getText().toString());
        assertEquals("Morning Rain", ((TextView) row(list, 2 + MyRecordingFragment.recordings.indexOf(online("R1"))).findViewById(R.id.song_name)).getText().toString());

        int rows = list.getAdapter().getItemCount();
        Recording local = MyRecordingFragment.recordings.get(0);
        row(list, 2).findViewById(R.id.deleteButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_no_button).performClick();
        assertEquals(rows, list.getAdapter().getItemCount());
        row(list, 2).findViewById(R.id.deleteButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_yes_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rows - 1, list.getAdapter().getItemCount());
        assertFalse(new File(local.vocalUrl).exists());

        new File(MainActivity.appDataPath + "tempYoutubeMP3").mkdirs();
        new FileOutputStream(MainActivity.appDataPath + "tempYoutubeMP3/1.mp3").close();
        row(list, 2).findViewById(R.id.playButton).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        row(list, 2 + MyRecordingFragment.recordings.indexOf(hidden)).findViewById(R.id.unlock_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "PUBLIC".equals(recording(hidden.recordingId).privacyLevel);
            }
        });
    }

    /** A local recording already uploaded (it has an online link) but saved without a performance type is listed. */
    @Test
    public void uploadedLocalRecordingWithoutPerformanceTypeIsListed() throws Exception {
        Recording uploaded = saveLocal("Blue Window", 5);
        uploaded.performanceType = null;
        uploaded.onlineRecordingUrl = System.getProperty("ikara.server") + "/recording/R1";
        Utils.saveRecording(RuntimeEnvironment.getApplication(), uploaded);
        start();
        String listed = "";
        for (Recording r : MyRecordingFragment.recordings)
            listed += r.song.songName + ";";
        assertTrue(listed, listed.contains("Blue Window"));
    }

    /** A recording of Lan's on the stand-in, uploaded from this device; its id. */
    static String uploadedByLan(long songId, String privacy) throws Exception {
        UploadRecordingRequest made = new UploadRecordingRequest();
        made.userId = Utils.getCachedDeviceId(RuntimeEnvironment.getApplication());
        made.facebookId = "100001";
        made.recording = new Recording();
        made.recording.songId = songId;
        made.recording.privacyLevel = privacy;
        made.recording.onlineVocalUrl = System.getProperty("ikara.server") + "/files/vocal2.mp3";
        return Server.api.uploadRecording(DigitalSignature2.sign(Utils.toJson(made))).execute().body().recording.recordingId;
    }

    static Recording recording(String id) throws Exception {
        GetRecordingRequest get = new GetRecordingRequest();
        get.recordingId = id;
        get.userId = Utils.getCachedDeviceId(RuntimeEnvironment.getApplication());
        return Server.api.getRecording(DigitalSignature2.sign(Utils.toJson(get))).execute().body().recording;
    }

    /**
     * The drawer's My recordings: an unconverted local recording is converted to MP3; an online one plays, is shared,
     * has its vocal downloaded and is deleted after the confirmation.
     */
    @Test
    public void drawerMyRecordingsConvertsPlaysSharesDownloadsAndDeletes() throws Exception {
        final Recording raw = saveLocal("Blue Window", 5);
        raw.status = 0;
        Utils.saveRecording(RuntimeEnvironment.getApplication(), raw);
        final Recording mine = online(uploadedByLan(6, "PUBLIC"));
        start();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(5);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) main.findViewById(R.id.listView1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return RecordingFragment.recordings.contains(mine);
            }
        });
        final Recording converting = RecordingFragment.recordings.get(RecordingFragment.recordings.indexOf(raw));
        rowOf(list, converting).findViewById(R.id.compressButton).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return converting.status == 2 && !converting.vocalUrl.equals(raw.vocalUrl);
            }
        });

        assertTrue(new File(converting.vocalUrl).length() > 0);
        final Recording fromServer = RecordingFragment.recordings.get(RecordingFragment.recordings.indexOf(mine));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fromServer.onlineMp3Recording), new ShadowMediaPlayer.MediaInfo(5000, 0));
        rowOf(list, fromServer).findViewById(R.id.playButton).performClick();
        assertTrue(fromServer.isPlaying);

        rowOf(list, fromServer).findViewById(R.id.shareButton).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        shadowOf(menu).performItemClick(0);
        assertEquals(HelloFacebookSampleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        rowOf(list, fromServer).findViewById(R.id.downloadButton).performClick();
        final File download = new File(MainActivity.appDataPath + "recordings/" + fromServer.song.songName + " 1.mp3");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return download.length() > 0;
            }
        });

        rowOf(list, fromServer).findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return recording(mine.recordingId) == null;
            }
        });
        assertFalse(RecordingFragment.recordings.contains(fromServer));
    }

    static Recording online(String id) {
        Recording r = new Recording();
        r.recordingId = id;
        return r;
    }

    static View rowOf(ListView list, Recording recording) {
        return list.getAdapter().getView(RecordingFragment.recordings.indexOf(recording), null, list);
    }
}
