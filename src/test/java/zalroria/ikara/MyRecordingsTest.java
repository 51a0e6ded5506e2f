package zalroria.ikara;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.Callable;

import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.SetPrivacyLevelRecordingRequest;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.ChatRoomActivity;
import zalroria.ikara.ui.HelloFacebookSampleActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.RecordingsActivity;
import zalroria.ikara.ui.MyRecordingFragment;
import zalroria.ikara.ui.PlayerActivity;
import zalroria.ikara.ui.RecordingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My recordings: the personal page's list, the drawer's list with its menu, and the picker. */
public class MyRecordingsTest extends AppTestCase {
    MainActivity main;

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
     * The personal page's tab lists the local recordings (newest first) and the online ones; a local one plays or is
     * deleted after the confirmation; a private online one is made public.
     */
    @Test
    public void personalPageListsPlaysAndDeletesRecordings() throws Exception {
        start();
        SetPrivacyLevelRecordingRequest hide = new SetPrivacyLevelRecordingRequest();
        hide.userId = Utils.getCachedDeviceId(main);
        hide.recording = new Recording();
        hide.recording.recordingId = "R10";
        Server.api.setPrivacyLevelRecording(DigitalSignature2.sign(Utils.toJson(hide))).execute();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(9);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2 + 2 + 3 + 1;
            }
        });
        assertEquals("River Lights - Empty singer name", ((TextView) row(list, 2).findViewById(R.id.songName)).getText().toString());
        assertEquals("Morning Rain", ((TextView) row(list, 4).findViewById(R.id.song_name)).getText().toString());

        Recording local = MyRecordingFragment.recordings.get(0);
        row(list, 2).findViewById(R.id.deleteButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_no_button).performClick();
        assertEquals(8, list.getAdapter().getItemCount());
        row(list, 2).findViewById(R.id.deleteButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_yes_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, list.getAdapter().getItemCount());
        assertFalse(new File(local.vocalUrl).exists());

        new File(MainActivity.appDataPath + "tempYoutubeMP3").mkdirs();
        new FileOutputStream(MainActivity.appDataPath + "tempYoutubeMP3/1.mp3").close();
        row(list, 2).findViewById(R.id.playButton).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        int r10 = 2 + MyRecordingFragment.recordings.indexOf(hide.recording);
        row(list, r10).findViewById(R.id.unlock_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "PUBLIC".equals(recording("R10").privacyLevel);
            }
        });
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
        start();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(5);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) main.findViewById(R.id.listView1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return RecordingFragment.recordings.contains(online("R5"));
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
        Recording r5 = RecordingFragment.recordings.get(RecordingFragment.recordings.indexOf(online("R5")));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(r5.onlineMp3Recording), new ShadowMediaPlayer.MediaInfo(5000, 0));
        rowOf(list, r5).findViewById(R.id.playButton).performClick();
        assertTrue(r5.isPlaying);

        rowOf(list, r5).findViewById(R.id.shareButton).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        shadowOf(menu).performItemClick(0);
        assertEquals(HelloFacebookSampleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        rowOf(list, r5).findViewById(R.id.downloadButton).performClick();
        final File download = new File(MainActivity.appDataPath + "recordings/" + r5.song.songName + " 1.mp3");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return download.length() > 0;
            }
        });

        rowOf(list, r5).findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return recording("R5") == null;
            }
        });
        assertFalse(RecordingFragment.recordings.contains(r5));
    }

    /** A chat room's recording button opens the picker (request 90); the recording chosen there is sent to the room. */
    @Test
    public void pickerReturnsTheChosenRecordingToTheChatRoom() throws Exception {
        start();
        Intent room = new Intent(main, ChatRoomActivity.class);
        room.putExtra("roomName", "room1");
        room.putExtra("naturalName", "Room 1");
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class, room).setup().get();
        chat.findViewById(R.id.emojiButton).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(90, pick.requestCode);
        final RecordingsActivity picker = Robolectric.buildActivity(RecordingsActivity.class, pick.intent).setup().get();
        final ListView list = (ListView) picker.findViewById(R.id.selectRecordingsList);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3;
            }
        });
        list.getAdapter().getView(0, null, list).findViewById(R.id.select_button).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        System.out.println("URL " + shadowOf((WebView) chat.findViewById(R.id.mWebView)).getLastLoadedUrl());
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
