package zalroria.ikara;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.AddFriendRequest;
import zalroria.ikara.serializable.Comment;
import zalroria.ikara.serializable.GetFollowingUsersRequest;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.Lyrics;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.Ask4DuetRecordingsOfSongFragment;
import zalroria.ikara.ui.AskDuetActivity;
import zalroria.ikara.ui.ChooseTypeRecordingActivity;
import zalroria.ikara.ui.DownloadRecordingService;
import zalroria.ikara.ui.EditLyricForDuetActivity;
import zalroria.ikara.ui.EnterMessageRecordingActivity;
import zalroria.ikara.ui.GetAsk4DuetRecordingsFragment;
import zalroria.ikara.ui.GetHotDuetRecordingsOfRecordingFragment;
import zalroria.ikara.ui.GetMyAsk4DuetRecordingsFragment;
import zalroria.ikara.ui.GetNewDuetRecordingsOfRecordingFragment;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.MusicService;
import zalroria.ikara.ui.MyInfomationFragment;
import zalroria.ikara.ui.OnlineRecordingActivity;
import zalroria.ikara.ui.PreparePlayerActivity;
import zalroria.ikara.ui.RecordingOfSongFragment;
import zalroria.ikara.ui.StatPendingLocalActivity;
import zalroria.ikara.ui.UserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The online recording page and the duet pages, as the app reaches them: the discover feed's duet
 * button on Lan's duet request R5 → its duets R6, R7 → a duet's page; a user's page and the personal
 * page → their duet requests; a song's page (from a link) → its recordings, duet requests and the
 * duet lyric split; a recording's link → its menu.
 */
public class RecordingPageTest extends AppTestCase {
    MainActivity main;

    /** Lan signed in, restored as the app does at start (the login flow is tested elsewhere). */
    @Before
    public void startSignedIn() throws Exception {
        FirebaseDatabase.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("facebookUser", "{\"facebookId\":\"100001\",\"name\":\"Lan\",\"password\":\"pw-lan\",\"profileImageLink\":\"" + System.getProperty("ikara.server") + "/files/avatar1.png\"}").commit();
        MainActivity.currentUser = null;
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zalroria.ikara");
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        for (String file : new String[] {"vocal1.mp3", "vocal2.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(System.getProperty("ikara.server") + "/files/" + file), new ShadowMediaPlayer.MediaInfo(30000, 10));
    }

    /** The next test class starts signed out again. */
    @After
    public void forgetUser() {
        MainActivity.currentUser = null;
    }

    /** The next activity started, its extras copied through a parcel as the system does. */
    static Intent next() {
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (sent == null)
            return null;
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(RecordingPageTest.class.getClassLoader());
        return copy;
    }

    /** Clicks the view (0: the row) of the list row showing the recording, and returns the activity it starts. */
    static <T extends Activity> T clickRow(final ListView list, final String recordingId, int view, Class<T> type) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(list, recordingId) >= 0;
            }
        });
        View row = list.getAdapter().getView(rowOf(list, recordingId), null, list);
        return open(type, view == 0 ? row : row.findViewById(view));
    }

    static int rowOf(ListView list, String recordingId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Recording && recordingId.equals(((Recording) item).recordingId))
                return i;
        }
        return -1;
    }

    static ListView listOf(AppCompatActivity activity, Class<?> fragment) {
        return (ListView) viewOf(activity, fragment, R.id.list_view);
    }

    /** The view of the fragment shown in the activity (or in the fragments it shows). */
    static View viewOf(AppCompatActivity activity, Class<?> fragment, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays out what changed
        List<Fragment> all = new ArrayList<Fragment>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) != null && fragment.isInstance(all.get(i)))
                return all.get(i).getView().findViewById(id);
            else if (all.get(i) != null && all.get(i).getChildFragmentManager().getFragments() != null)
                all.addAll(all.get(i).getChildFragmentManager().getFragments());
        throw new AssertionError(fragment.getName());
    }

    /** The row the recycler view shows at the position, bound by its adapter. */
    @SuppressWarnings("unchecked")
    static View rowAt(final RecyclerView list, final int position) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() > position + 1;
            }
        });
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    static <T extends Activity> T open(Class<T> type, View clicked) {
        while (next() != null) ;
        clicked.performClick();
        return Robolectric.buildActivity(type, next()).setup().get();
    }

    static void waitForRecording(final String recordingId) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.ikaraPlayer.recordingLoaded && recordingId.equals(MainActivity.ikaraPlayer.currentRecording.recordingId);
            }
        });
    }

    /** Opens the app's link (a push or a web page hands these to StatPendingLocalActivity) and returns the screen it starts. */
    static <T extends Activity> T openLink(String url, Class<T> type) throws Exception {
        while (next() != null) ;
        Robolectric.buildActivity(StatPendingLocalActivity.class, new Intent().putExtra("url", url)).setup();
        return Robolectric.buildActivity(type, next()).setup().get();
    }

    /** Clicks the entry of the recording menu (RecordingDialog) with the id. */
    static void menu(OnlineRecordingActivity page, int id) {
        page.findViewById(R.id.llAddIcon).performClick();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.view_recording_listView);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItemId(i) == id)
                items.performItemClick(null, i, id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the Firebase stand-in holds at the path. */
    static Object firebase(String path) {
        final Object[] value = {null};
        ValueEventListener listener = new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            public void onCancelled(DatabaseError error) {
            }
        };
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseDatabase.getInstance().getReference(path).removeEventListener(listener);
        return value[0];
    }

    /** Clicks the view of the discover feed's row showing the recording. */
    <T extends Activity> T feedRow(String recordingId, int view, Class<T> type) throws Exception {
        main.showHome();
        shadowOf(Looper.getMainLooper()).idle();
        return clickRow((ListView) main.findViewById(R.id.listview), recordingId, view, type);
    }

    AskDuetActivity openDuetPage() throws Exception {
        return feedRow("R5", R.id.btnDuet, AskDuetActivity.class);
    }

    @Test
    public void duetPageListsHotAndNewDuetsAndJoins() throws Exception {
        AskDuetActivity duet = openDuetPage();
        final ListView hot = listOf(duet, GetHotDuetRecordingsOfRecordingFragment.class);
        final ListView fresh = listOf(duet, GetNewDuetRecordingsOfRecordingFragment.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(hot, "R7") >= 0 && rowOf(fresh, "R6") >= 0;
            }
        });
        assertTrue(rowOf(hot, "R6") < rowOf(hot, "R7")); // more viewed and liked
        assertTrue(rowOf(fresh, "R7") < rowOf(fresh, "R6")); // newer
        PreparePlayerActivity join = open(PreparePlayerActivity.class, duet.findViewById(R.id.ask_4_duet));
        assertEquals("R5", ((Recording) join.getIntent().getSerializableExtra("recording")).recordingId);
        assertEquals("DUET", MainActivity.ikaraPlayer.performanceType);
    }

    /** Types the text into the comment box and sends it. */
    static void comment(OnlineRecordingActivity page, String text) {
        ((EditText) page.findViewById(R.id.edtNoiDungBinhLuan)).setText(text);
        page.findViewById(R.id.btnSendCommentText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the comment row, then the entry (0: reply, 1: delete) of the options it shows. */
    static void commentOption(OnlineRecordingActivity page, Comment comment, int option) {
        ListView comments = (ListView) page.findViewById(R.id.lvComments);
        comments.performItemClick(null, page.comments.indexOf(comment), 0);
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvOptions);
        options.performItemClick(null, option, options.getAdapter().getItemId(option));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page of recording R6, opened from the duet page's hot list, once its song plays. */
    OnlineRecordingActivity playingR6() throws Exception {
        OnlineRecordingActivity page = clickRow(listOf(openDuetPage(), GetHotDuetRecordingsOfRecordingFragment.class), "R6", 0, OnlineRecordingActivity.class);
        waitForRecording("R6");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying();
            }
        });
        return page;
    }

    @Test
    public void recordingPagePlaysCountsAViewTakesLikesAndComments() throws Exception {
        OnlineRecordingActivity page = playingR6();
        assertEquals("Paper Boats", ((TextView) page.findViewById(R.id.tvSongName)).getText().toString());
        assertEquals(1L, firebase("ikara/recordings/6/viewCounter"));
        assertNotNull(firebase("ikara/recordingViews/6/100001"));

        page.findViewById(R.id.llLoveSong).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(firebase("ikara/recordingLikes/6/100001"));
        assertEquals("1", ((TextView) page.findViewById(R.id.tvLike)).getText().toString());

        comment(page, "  ");
        assertEquals("Vui lòng nhập tin nhắn", ShadowToast.getTextOfLatestToast());
        comment(page, "First");
        comment(page, "Second");
        assertEquals(2, page.comments.size());
        assertEquals("Second", page.comments.get(0).message);
        commentOption(page, page.comments.get(1), 0);
        comment(page, "A reply");
        assertEquals(3, page.comments.size());
        assertEquals("A reply", page.comments.get(2).message);
        assertEquals("3", ((TextView) page.findViewById(R.id.tvComment)).getText().toString());
        commentOption(page, page.comments.get(1), 1);
        assertEquals(1, page.comments.size());
        assertEquals(1, ((Map<?, ?>) firebase("ikara/recordingComments/6")).size());
        assertEquals("1", ((TextView) page.findViewById(R.id.tvComment)).getText().toString());
    }

    /** Once the playback service runs (the upload screens start it), pausing and resuming a recording page's song goes to it, and it posts its notification. */
    @Test
    public void resumedPlaybackPostsItsNotification() throws Exception {
        OnlineRecordingActivity page = playingR6();
        Robolectric.buildService(MusicService.class).create();
        while (shadowOf(page).getNextStartedService() != null) ;
        page.findViewById(R.id.btnPlay).performClick();
        assertEquals("vnapp.ikara.action.pauseuser", shadowOf(page).getNextStartedService().getAction());
        page.findViewById(R.id.btnPlay).performClick();
        Intent play = shadowOf(page).getNextStartedService();
        assertEquals("vnapp.ikara.action.playuser", play.getAction());
        Robolectric.buildService(MusicService.class, play).create().get().onStartCommand(play, 0, 1);
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE));
        // Picasso hands its results on in batches, after 200 ms of the clock
        UploadTest.waitPolling(new Callable<Boolean>() {
            public Boolean call() {
                return notifications.getNotification(101) != null;
            }
        });
        assertEquals("zalroria.ikara.musicservices", shadowOf(page.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    static boolean follows(String from, String to) throws Exception {
        GetFollowingUsersRequest request = new GetFollowingUsersRequest();
        request.facebookId = from;
        for (User user : Server.api.getFollowingUsers(DigitalSignature.sign(Utils.toJson(request))).execute().body().users)
            if (to.equals(user.facebookId))
                return true;
        return false;
    }

    @Test
    public void recordingPageAddsTheSingerSharesAndOpensHisPage() throws Exception {
        OnlineRecordingActivity page = clickRow(listOf(openDuetPage(), GetHotDuetRecordingsOfRecordingFragment.class), "R7", 0, OnlineRecordingActivity.class);
        waitForRecording("R7");
        assertFalse(follows("100001", "100004"));
        try {
            page.findViewById(R.id.btnAddFriendDuet1).performClick();
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return follows("100001", "100004");
                }
            });
            assertEquals(View.VISIBLE, page.findViewById(R.id.btnSendMessageDuet1).getVisibility());
        } finally {
            AddFriendRequest unfollow = new AddFriendRequest();
            unfollow.fromFacebookId = "100001";
            unfollow.password = "pw-lan";
            unfollow.toFacebookId = "100004";
            Server.api.removeFriend(DigitalSignature.sign(Utils.toJson(unfollow))).execute();
        }

        page.findViewById(R.id.llShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnShareFacebook).performClick();
        Intent chooser = next();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/recording/R7"));

        page.findViewById(R.id.imgUser1).performClick();
        Intent singer = next();
        assertEquals("100004", ((User) singer.getSerializableExtra("user")).facebookId);
        Robolectric.buildActivity(UserActivity.class, singer).setup();
    }

    @Test
    public void songPageListsRecordingsAndDuetRequestsAndSplitsADuetLyric() throws Exception {
        ChooseTypeRecordingActivity song = openLink("app://singsong?parameters={\"_id\":3,\"songName\":\"Paper Boats\"}", ChooseTypeRecordingActivity.class);
        final ListView recordings = (ListView) viewOf(song, RecordingOfSongFragment.class, R.id.listView1);
        final ListView requests = (ListView) viewOf(song, Ask4DuetRecordingsOfSongFragment.class, R.id.list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(recordings, "R7") >= 0 && rowOf(recordings, "R6") >= 0 && rowOf(requests, "R5") >= 0;
            }
        });
        assertEquals(-1, rowOf(recordings, "R5"));

        final EditLyricForDuetActivity edit = open(EditLyricForDuetActivity.class, song.findViewById(R.id.btnAsk4Duet));
        final ListView lines = (ListView) edit.findViewById(R.id.lyricListView);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return lines.getAdapter().getCount() > 0 && edit.findViewById(R.id.continueButton).isEnabled();
            }
        });
        edit.findViewById(R.id.continueButton).performClick(); // nothing marked yet
        assertNull(next());
        assertEquals(edit.getString(R.string.empty_lyric_reset), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_header)).getText().toString());
        lines.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.selectionLayout).getVisibility());
        edit.findViewById(R.id.maleSign).performClick();
        edit.findViewById(R.id.continueButton).performClick();
        Intent prepare = next();
        assertEquals(PreparePlayerActivity.class.getName(), prepare.getComponent().getClassName());
        assertEquals("ASK4DUET", MainActivity.ikaraPlayer.performanceType);
        Lyrics saved = Utils.fromJson(Lyrics.class, Utils.findFirstLyricForSong(edit, 3).content);
        assertEquals("f m f f", saved.lines.get(0).sex + " " + saved.lines.get(1).sex + " " + saved.lines.get(2).sex + " " + saved.lines.get(3).sex);

        clickRow(recordings, "R6", 0, OnlineRecordingActivity.class);
        waitForRecording("R6");
    }

    @Test
    public void askForDuetListsOpenTheRequestAndItsDuetPage() throws Exception {
        UserActivity lan = feedRow("R5", R.id.imgAvatar, UserActivity.class);
        ((ViewPager) lan.findViewById(R.id.viewpager)).setCurrentItem(1);
        View request = rowAt((RecyclerView) viewOf(lan, GetAsk4DuetRecordingsFragment.class, R.id.media_rec_list), 1);
        assertEquals("Paper Boats", ((TextView) request.findViewById(R.id.songName)).getText().toString());
        open(OnlineRecordingActivity.class, request.findViewById(R.id.linearLayout));
        waitForRecording("R5");

        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 9, 9); // personal page
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) viewOf(main, MyInfomationFragment.class, R.id.viewpager)).setCurrentItem(1);
        View mine = rowAt((RecyclerView) viewOf(main, GetMyAsk4DuetRecordingsFragment.class, R.id.my_recycler_view), 1);
        AskDuetActivity duet = open(AskDuetActivity.class, mine.findViewById(R.id.actionButton));
        assertEquals("R5", ((Recording) duet.getIntent().getSerializableExtra("recording")).recordingId);
    }

    /** Notes the status text of each download notification (id 102) as it is posted, since later posts change the same views. */
    @Implements(NotificationManager.class)
    public static class ShadowPostedStatus extends ShadowNotificationManager {
        static final List<String> posted = new CopyOnWriteArrayList<>();

        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            if (id == 102)
                posted.add(((TextView) notification.contentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.status)).getText().toString());
            super.notify(tag, id, notification);
        }
    }

    @Test
    @Config(shadows = ShadowPostedStatus.class)
    public void recordingMenuDownloadsOpensPrivacyAndDeletes() throws Exception {
        String server = System.getProperty("ikara.server");
        final String id = Server.api.uploadRecording(DigitalSignature.sign("{\"userId\":\"" + Utils.getCachedDeviceId(main) + "\",\"facebookId\":\"100001\",\"password\":\"pw-lan\","
                + "\"recording\":{\"songId\":2,\"privacyLevel\":\"PRIVATE\",\"performanceType\":\"SOLO\",\"onlineVocalUrl\":\"" + server + "/files/vocal2.mp3\"}}")).execute().body().recordingId;
        final OnlineRecordingActivity page = openLink("app://recording?parameters={\"recordingId\":\"" + id + "\"}", OnlineRecordingActivity.class);
        waitForRecording(id);

        final File saved = new File(MainActivity.storageFolder + "recordings/River Lights.mp3");
        saved.delete();
        menu(page, 18);
        Intent download;
        do
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!DownloadRecordingService.class.getName().equals(download.getComponent().getClassName()));
        ShadowPostedStatus.posted.clear();
        Robolectric.buildService(DownloadRecordingService.class, download).create().startCommand(0, 1);
        final String done = page.getString(R.string.completeDownloading, "River Lights");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowPostedStatus.posted.contains(done); // the final notice tells the download is complete
            }
        });
        assertTrue(saved.length() > 0);
        Intent viewer = next(); // the saved file opens in a viewer, in a task of its own as a service starts it
        assertEquals(Uri.fromFile(saved), viewer.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, viewer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        ShadowPostedStatus.posted.clear();
        Robolectric.buildService(DownloadRecordingService.class, download).create().startCommand(0, 1); // once more: the file is there already
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowPostedStatus.posted.contains(done);
            }
        });
        assertTrue(ShadowPostedStatus.posted.contains(page.getString(R.string.recordingExisted)));
        assertEquals(Uri.fromFile(saved), next().getData());
        Recording processing = Server.gson.fromJson(Server.gson.toJson(download.getSerializableExtra("recording")), Recording.class);
        processing.statusOfProcessing = 1L; // one still in processing is not downloaded, and the download queued behind it still runs
        processing.song.songName = "Still Processing";
        ShadowPostedStatus.posted.clear();
        Robolectric.buildService(DownloadRecordingService.class, new Intent(download).putExtra("recording", processing)).create()
                .startCommand(0, 1).withIntent(download).startCommand(0, 2);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowPostedStatus.posted.contains(done);
            }
        });
        assertTrue(ShadowPostedStatus.posted.contains(page.getString(R.string.recordingIsNotReady)));
        assertFalse(new File(MainActivity.storageFolder + "recordings/Still Processing.mp3").exists());
        assertEquals(Uri.fromFile(saved), next().getData());

        menu(page, 30); // the editor of message and privacy (its button bounces without end, so it is not run here)
        Intent privacy = next();
        assertEquals(EnterMessageRecordingActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(id, ((Recording) privacy.getSerializableExtra("recording")).recordingId);

        menu(page, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_yes_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });
        assertNull(recording(id));
    }

    /** A link to a recording the server no longer has shows the error instead of crashing. */
    @Test
    public void linkToAMissingRecordingShowsAnError() throws Exception {
        Robolectric.buildActivity(StatPendingLocalActivity.class, new Intent().putExtra("url", "app://recording?parameters={\"recordingId\":\"gone\"}")).setup();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Không thể chơi bài hát".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(MainActivity.ikaraPlayer.recordingLoaded);
    }

    static Recording recording(String id) throws Exception {
        GetRecordingRequest request = new GetRecordingRequest();
        request.recordingId = id;
        return Server.api.getRecording(DigitalSignature2.sign(Utils.toJson(request))).execute().body().recording;
    }
}
