package zalroria.ikara;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.Line;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.UploadRecordingRequest;
import zalroria.ikara.ui.AskDuetActivity;
import zalroria.ikara.ui.DownloadService;
import zalroria.ikara.ui.EnterMessageRecordingActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.MyRecordingFragment;
import zalroria.ikara.ui.PlayerActivity;
import zalroria.ikara.ui.PreparePlayerActivity;
import zalroria.ikara.ui.UploadOldService;
import zalroria.ikara.ui.UploadRecordingActivity;
import zalroria.ikara.ui.UploadRecordingActivityApiOld;
import zalroria.ikara.ui.UploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** After recording: the message and privacy screen, the two uploaders, the status watched in Firebase, and sharing. */
public class UploadTest extends AppTestCase {
    MainActivity main;

    /**
     * Starts the app signed in as Lan (the saved user MainActivity reads at start). Frames are drawn only as the clock
     * moves: the message screen's upload button bounces without end, and Robolectric would draw it for ever in one idle.
     */
    void start() {
        ShadowChoreographer.setPaused(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("facebookUser", "{\"facebookId\":\"100001\",\"name\":\"Lan\",\"password\":\"pw-lan\"}").commit();
        main = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("zalroria.ikara")).setup().get();
    }

    /** A recording as IkaraPlayer.finishRecording leaves it: files on the device, status 2, saved in the provider. */
    static Recording recorded(String type, long songId) throws Exception {
        Recording r = new Recording();
        r.song = new Song();
        r.song._id = songId;
        r.song.songName = "Morning Rain";
        r.typeRecoring = type;
        r.performanceType = "SOLO";
        r.status = 2;
        r.delay = MainActivity.currentDelay;
        r.ownerId = Utils.getCachedDeviceId(RuntimeEnvironment.getApplication());
        r.owner = MainActivity.currentUser;
        r.recordingTime = new Date();
        r.playWithMusic = 1;
        r.vocalUrl = file("vocal.mp3", 3000);
        if ("CAMERA_RECORDING".equals(type))
            r.localVideoUrl = file("video.mp4", 5000);
        r._id = Utils.saveRecording(RuntimeEnvironment.getApplication(), r);
        return r;
    }

    static String file(String name, int size) throws Exception {
        new File(MainActivity.appDataPath).mkdirs();
        FileOutputStream out = new FileOutputStream(MainActivity.appDataPath + name);
        out.write(new byte[size]);
        out.close();
        return MainActivity.appDataPath + name;
    }

    /**
     * Runs the main looper with its clock moving on until the condition holds: the upload screens poll every 100 ms,
     * and a screen's layout pass (which holds back the replies posted to the main thread) runs only with a new frame.
     */
    static void waitPolling(final Callable<Boolean> condition) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return condition.call();
            }
        });
    }

    /**
     * The message screen as PlayerActivity opens it after a recording; its upload button opens the upload screen the
     * callers' rule chooses, which starts its upload service (run here as the system would).
     */
    <T extends Activity> T upload(Recording recording, String message, boolean makePrivate, Class<T> uploadScreen,
                                  Class<? extends IntentService> uploader) {
        Bundle extras = new Bundle();
        extras.putSerializable("recording", recording);
        extras.putInt("type", 1);
        EnterMessageRecordingActivity screen = Robolectric.buildActivity(EnterMessageRecordingActivity.class,
                new Intent(main, EnterMessageRecordingActivity.class).putExtras(extras)).setup().get();
        ((EditText) screen.findViewById(R.id.editor_message_input)).setText(message);
        if (makePrivate)
            screen.findViewById(R.id.editor_privacy).performClick();
        screen.findViewById(R.id.upload_recording).performClick();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(uploadScreen.getName(), next.getComponent().getClassName());
        T uploading = Robolectric.buildActivity(uploadScreen, next).setup().get();
        Intent service = shadowOf(uploading).getNextStartedService();
        assertEquals(uploader.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(uploader, service).create().handleIntent();
        return uploading;
    }

    static void waitVisible(final View view) throws Exception {
        waitPolling(new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    static Recording online(String recordingId) throws Exception {
        GetRecordingRequest get = new GetRecordingRequest();
        get.recordingId = recordingId;
        get.userId = Utils.getCachedDeviceId(RuntimeEnvironment.getApplication());
        return Server.api.getRecording(DigitalSignature2.sign(Utils.toJson(get))).execute().body().recording;
    }

    static long served(String url) throws Exception {
        return new URL(url).openConnection().getContentLength();
    }

    /** A camera recording goes through the newer uploader: both files arrive, the status comes to MIXED, the recording reads back with its message and privacy; status and Share show. */
    @Test
    public void cameraRecordingUploadsThroughUploadService() throws Exception {
        start();
        Activity screen = upload(recorded("CAMERA_RECORDING", 1), "First video", true, UploadRecordingActivity.class, UploadService.class);
        waitVisible(screen.findViewById(R.id.shareButton));
        Recording uploaded = online(MainActivity.uploadingRecording.recordingId);
        assertEquals("First video", uploaded.message);
        assertEquals("PRIVATE", uploaded.privacyLevel);
        assertEquals(3000, served(uploaded.onlineVocalUrl));
        assertEquals(5000, served(uploaded.onlineVideoUrl));
        assertReadable(picture(screen.getWindow(), "upload"), screen.findViewById(R.id.statusText));
        tap(screen.getWindow(), screen.findViewById(R.id.shareButton));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * An audio recording goes through the older uploader and reads back public with its message; the upload screen's
     * share dialog hands its link to Messenger, the other apps, e-mail and the clipboard.
     */
    @Test
    public void audioRecordingUploadsThroughUploadOldServiceAndIsShared() throws Exception {
        start();
        Activity screen = upload(recorded("AUDIO_RECORDING", 2), "First song", false, UploadRecordingActivityApiOld.class, UploadOldService.class);
        waitVisible(screen.findViewById(R.id.ShowRecordingButton));
        assertReadable(picture(screen.getWindow(), "upload_local"), screen.findViewById(R.id.StatusTextView));
        Recording uploaded = online(MainActivity.uploadingRecording.recordingId);
        assertEquals("First song", uploaded.message);
        assertEquals("PUBLIC", uploaded.privacyLevel);
        assertEquals(3000, served(uploaded.onlineVocalUrl));

        String link = uploaded.onlineRecordingUrl;
        assertTrue(share(screen, R.id.btnShareMessenger).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        Intent other = share(screen, R.id.btnShareNative);
        assertEquals(Intent.ACTION_SEND, other.getAction());
        assertEquals(link, other.getStringExtra(Intent.EXTRA_TEXT));
        Intent mail = share(screen, R.id.btnShareEmail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(share(screen, R.id.btnCopyLink));
        assertEquals(link, ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Opens the upload screen's share dialog and taps one target; returns the Intent it started. */
    static Intent share(Activity screen, int target) throws Exception {
        tap(screen.getWindow(), screen.findViewById(R.id.ShowRecordingButton));
        ShadowDialog.getLatestDialog().findViewById(target).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }


    /**
     * The message and privacy editor, as the recording page opens it for an own recording: an empty message is refused,
     * the stand-in refuses another singer's recording, and an own recording gets its new message and privacy.
     */
    @Test
    public void messageAndPrivacyAreSavedOnTheStandIn() throws Exception {
        start();
        UploadRecordingRequest made = new UploadRecordingRequest();
        made.userId = Utils.getCachedDeviceId(main);
        made.facebookId = "100001";
        made.recording = new Recording();
        made.recording.songId = 4;
        Recording mine = Server.api.uploadRecording(DigitalSignature2.sign(Utils.toJson(made))).execute().body().recording;

        final EnterMessageRecordingActivity editor = edit(mine, " ");
        assertEquals(editor.getString(R.string.empty_message_received), ShadowToast.getTextOfLatestToast());
        final EnterMessageRecordingActivity other = edit(online("R2"), "Nice");
        waitPolling(new Callable<Boolean>() {
            public Boolean call() {
                return "Recording not found".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(other.isFinishing());

        Recording listed = new Recording(); // the copy that the own recordings list holds
        listed.recordingId = mine.recordingId;
        listed.privacyLevel = "PUBLIC";
        MyRecordingFragment.recordings.add(listed);
        ((EditText) editor.findViewById(R.id.editor_message_input)).setText("New words");
        editor.findViewById(R.id.editor_privacy).performClick();
        editor.findViewById(R.id.upload_recording).performClick();
        waitPolling(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("New words", shadowOf(editor).getResultIntent().getStringExtra("message"));
        assertEquals("New words", online(mine.recordingId).message);
        assertEquals("PRIVATE", online(mine.recordingId).privacyLevel);
        assertEquals("PRIVATE", listed.privacyLevel);
        MyRecordingFragment.recordings.remove(listed);
    }

    /** The editor of an uploaded recording, as the recording page opens it (type 0), with a message typed and saved. */
    EnterMessageRecordingActivity edit(Recording recording, String message) {
        Bundle extras = new Bundle();
        extras.putSerializable("recording", recording);
        extras.putInt("type", 0);
        EnterMessageRecordingActivity editor = Robolectric.buildActivity(EnterMessageRecordingActivity.class,
                new Intent(main, EnterMessageRecordingActivity.class).putExtras(extras)).setup().get();
        ((EditText) editor.findViewById(R.id.editor_message_input)).setText(message);
        editor.findViewById(R.id.upload_recording).performClick();
        return editor;
    }

    /** The stand-in refuses a recording of a song it does not know: the screen shows the failure, and the next upload goes through. */
    @Test
    public void refusedUploadShowsTheFailureAndTheNextOneGoesThrough() throws Exception {
        start();
        final Activity refused = upload(recorded("AUDIO_RECORDING", 999), "Lost song", false, UploadRecordingActivityApiOld.class, UploadOldService.class);
        waitPolling(new Callable<Boolean>() {
            public Boolean call() {
                return refused.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
        assertEquals(refused.getString(R.string.err_upload_recording), ((TextView) refused.findViewById(R.id.StatusTextView)).getText().toString());
        assertEquals(View.GONE, refused.findViewById(R.id.ShowRecordingButton).getVisibility());

        Activity next = upload(recorded("AUDIO_RECORDING", 3), "Second song", false, UploadRecordingActivityApiOld.class, UploadOldService.class);
        waitVisible(next.findViewById(R.id.ShowRecordingButton));
        assertEquals("Second song", online(MainActivity.uploadingRecording.recordingId).message);
    }
    /** An ask-for-duet take sends the song's lyric with the lines its singer marked (m f f b); one who joins it from its duet page sings them so. */
    @Test
    public void askForDuetTakeIsJoinedWithItsMarkedLines() throws Exception {
        start();
        Recording take = recorded("AUDIO_RECORDING", 1);
        take.performanceType = "ASK4DUET";
        take.lyric = new Lyric();
        take.lyric.key = take.selectedLyric = "L1b";
        take.lyric.type = 1L;
        take.lyric.content = "{\"lines\":[" + line("m", 1) + "," + line("f", 4) + "," + line("f", 7) + "," + line("b", 10) + "]}";
        waitVisible(upload(take, "Join me", false, UploadRecordingActivityApiOld.class, UploadOldService.class).findViewById(R.id.ShowRecordingButton));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        AskDuetActivity page = Robolectric.buildActivity(AskDuetActivity.class, new Intent(main, AskDuetActivity.class)
                .putExtra("recording", online(MainActivity.uploadingRecording.recordingId))).setup().get();
        page.findViewById(R.id.ask_4_duet).performClick();
        PreparePlayerActivity room = Robolectric.buildActivity(PreparePlayerActivity.class, shadowOf(page).getNextStartedActivity()).create().start().postCreate(null).resume().get();
        Intent download;
        do
            download = shadowOf(room).getNextStartedService(); // past the upload's playback service
        while (!DownloadService.class.getName().equals(download.getComponent().getClassName()));
        Robolectric.buildIntentService(DownloadService.class, download).create().get().onStartCommand(download, 0, 1);
        final View record = room.findViewById(R.id.zalroria_ui_prepareplayeractivity_recordsongbutton);
        waitPolling(new Callable<Boolean>() {
            public Boolean call() {
                return record.isEnabled();
            }
        });
        record.clearAnimation();
        record.performClick();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitPolling(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.ikaraPlayer.lyricLines != null;
            }
        });
        String sexes = "";
        for (Line line : MainActivity.ikaraPlayer.lyricLines)
            sexes += line.sex + " ";
        assertEquals("male female female both ", sexes);
        player.destroy(); // its countdown stops with it
    }

    static String line(String sex, int start) {
        return "{\"sex\":\"" + sex + "\",\"words\":[{\"text\":\"la \",\"startTime\":" + start + ".0},{\"text\":\"la\",\"startTime\":" + (start + 1) + ".0}]}";
    }
}
