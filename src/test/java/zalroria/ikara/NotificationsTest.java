package zalroria.ikara;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Map;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Notification;
import zalroria.ikara.serializable.NotificationComment;
import zalroria.ikara.serializable.NotificationView;
import zalroria.ikara.ui.ActivityUserFragment;
import zalroria.ikara.ui.AskDuetActivity;
import zalroria.ikara.ui.ChatPrivateAcitivity;
import zalroria.ikara.ui.ChooseTypeRecordingActivity;
import zalroria.ikara.ui.CommentNotificationActivity;
import zalroria.ikara.ui.ContestDetailsActivity;
import zalroria.ikara.ui.IkaraWebActivity;
import zalroria.ikara.ui.LikeNotificationActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.OnlineRecordingActivity;
import zalroria.ikara.ui.PlayerFragment;
import zalroria.ikara.ui.StatPendingActivity;
import zalroria.ikara.ui.StatPendingLocalActivity;
import zalroria.ikara.ui.UserActivity;
import zalroria.ikara.ui.ViewNotificationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications: the activity screen, the like/listen/comment lists, deep links and push registration. */
public class NotificationsTest extends AppTestCase {
    MainActivity main;

    /** Starts the app with the user it saved (the login flow is tested elsewhere). */
    @Before
    public void start() {
        start("{\"facebookId\":\"100001\",\"name\":\"Lan\",\"password\":\"pw-lan\"}");
        for (String file : new String[] {"beat1.mp3", "beat2.mp3", "vocal1.mp3", "vocal2.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(System.getProperty("ikara.server") + "/files/" + file), new ShadowMediaPlayer.MediaInfo(30000, 10));
    }

    void start(String savedUser) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("facebookUser", savedUser).commit();
        MainActivity.currentUser = null;
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zalroria.ikara");
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** The next screen started, past the permission requests of the start. */
    static Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (started != null && started.getComponent() == null);
        return started;
    }

    /** Waits for the row of the list (header and footer included) whose item passes the test, and clicks it. */
    static void clickRow(final ListView list, final String text, final int clickable) throws Exception {
        final int[] row = {-1};
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item != null && text.equals(item instanceof Notification ? ((Notification) item).message
                            : item instanceof NotificationView ? ((NotificationView) item).userName : ((NotificationComment) item).message))
                        row[0] = i;
                }
                return row[0] >= 0;
            }
        });
        View view = list.getAdapter().getView(row[0], null, list);
        (clickable == 0 ? view : view.findViewById(clickable)).performClick();
    }

    void waitForPlayer(final String recordingId) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                return shown instanceof PlayerFragment && MainActivity.playbackManager.currentRecording != null
                        && recordingId.equals(MainActivity.playbackManager.currentRecording.recordingId) && MainActivity.playbackManager.player.isPlaying();
            }
        });
    }

    @Test
    public void activityScreenListsNotificationsAndOpensTheirTargets() throws Exception {
        // the backend knows this device's user from the sign-in (Settings, Facebook)
        FirebaseAuth.getInstance().signOut();
        start("");
        main.showFragment(10);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        settings.findPreference("connect_facebook").getView(null, (ViewGroup) settings.getView()).findViewById(R.id.rlLogin).performClick();
        System.setProperty("facebook.profile", "100001|Lan");
        ShadowDialog.getLatestDialog().findViewById(R.id.facebook_login_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return FirebaseAuth.getInstance().getCurrentUser() != null;
            }
        });
        System.clearProperty("facebook.profile");
        MainActivity.ikaraPlayer.showMainNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ActivityUserFragment);
        ListView list = (ListView) main.findViewById(R.id.act_nearby_user_lv);
        clickRow(list, "Tuan follows you", 0);
        Intent user = next();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        clickRow(list, "Minh likes your recording", 0);
        waitForPlayer("R1");
    }

    @Test
    public void likeListenAndCommentListsOpenTheRecording() throws Exception {
        String avatar = System.getProperty("ikara.server") + "/files/avatar2.png";
        FirebaseDatabase.getInstance().getReference("ikara/userLikes/100001/100002").setValue(new NotificationView("R1", "Morning Rain", "100002", "Minh", avatar).toMap());
        FirebaseDatabase.getInstance().getReference("ikara/userViews/100001/100003").setValue(new NotificationView("R2", "Morning Rain", "100003", "Hoa", avatar).toMap());
        FirebaseDatabase.getInstance().getReference("ikara/userComments/100001/c1").setValue(new NotificationComment("R1", "Morning Rain", "Lovely", "100004", "Tuan", avatar, "").toMapFather());
        int[] avatars = {R.id.notification_like_avatar, R.id.notification_listening_avatar, R.id.notification_comment_avatar};
        Class<?>[] screens = {LikeNotificationActivity.class, ViewNotificationActivity.class, CommentNotificationActivity.class};
        int[] lists = {R.id.list_views, R.id.notifications, R.id.list_views};
        int[] rows = {R.id.ln_comment_item, R.id.lnCommentItem, R.id.lnCommentItem};
        String[] texts = {"Minh", "Hoa", "Lovely"};
        String[] targets = {"R1", "R2", "R1"};
        for (int i = 0; i < 3; i++) {
            MainActivity.ikaraPlayer.showMainNotifications();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            picture(main.getWindow(), "activity");
            tap(main.getWindow(), main.findViewById(avatars[i]));
            Intent intent = next();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup().get();
            clickRow((ListView) screen.findViewById(lists[i]), texts[i], rows[i]);
            waitForPlayer(targets[i]);
            MainActivity.playbackManager.currentRecording = null;
        }
    }

    @Test
    public void commentNotificationTextKeepsItsWordsApart() throws Exception {
        FirebaseDatabase.getInstance().getReference("ikara/userComments/100001/c1").setValue(new NotificationComment("R1", "Morning Rain", "Lovely", "100004", "Tuan", null, null).toMapFather());
        final ListView list = (ListView) Robolectric.buildActivity(CommentNotificationActivity.class).setup().get().findViewById(R.id.list_views);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof NotificationComment;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Tuan đã bình luận \"Lovely\" trong bài thu MORNING RAIN của bạn", ((android.widget.TextView) row.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void listsWithoutNotificationsShowTheirEmptyText() {
        for (String kind : new String[] {"userLikes", "userViews", "userComments"})
            FirebaseDatabase.getInstance().getReference("ikara/" + kind + "/100001").setValue(null);
        Class<?>[] screens = {LikeNotificationActivity.class, ViewNotificationActivity.class, CommentNotificationActivity.class};
        int[] empty = {R.id.empty, R.id.empty_text, R.id.empty};
        for (int i = 0; i < 3; i++) {
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i]).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i].getName(), View.VISIBLE, screen.findViewById(empty[i]).getVisibility());
        }
    }

    @Test
    public void listenerArrivingAfterASecondPageIsListedOnce() throws Exception {
        FirebaseDatabase.getInstance().getReference("ikara/userViews/100001").setValue(null);
        for (int i = 1; i <= 11; i++)
            FirebaseDatabase.getInstance().getReference("ikara/userViews/100001/v" + i).setValue(listener(i));
        final ViewNotificationActivity screen = Robolectric.buildActivity(ViewNotificationActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.notifications);
        // the list scrolled to its end asks for the older page
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                list.setSelection(list.getCount() - 1);
                return screen.notifications.size() == 11;
            }
        });
        FirebaseDatabase.getInstance().getReference("ikara/userViews/100001/v12").setValue(listener(12));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Listener 12".equals(screen.notifications.get(0).userName);
            }
        });
        assertEquals(12, screen.notifications.size());
    }

    static Map<String, Object> listener(int i) {
        Map<String, Object> view = new NotificationView("R1", "Morning Rain", "1000" + (10 + i), "Listener " + i, System.getProperty("ikara.server") + "/files/avatar2.png").toMap();
        view.put("dateTime", (long) i);
        return view;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deepLinksOpenTheirScreens() throws Exception {
        String[] urls = {"app://singsong?parameters={\"_id\":1,\"songName\":\"Morning Rain\"}",
                "app://singrecording?parameters={\"recordingId\":\"R5\",\"song\":{\"_id\":3,\"songName\":\"Blue Sky\"},\"owner\":{\"name\":\"Lan\"}}",
                "app://recording?parameters={\"recordingId\":\"R1\"}",
                "app://user?parameters={\"facebookId\":\"100002\"}",
                "app://privatechat?parameters={\"facebookId\":\"100002\"}",
                "app://unknown?parameters={}",
                "app://contest?parameters={\"contestId\":\"K1\"}"};
        Class<?>[] screens = {ChooseTypeRecordingActivity.class, AskDuetActivity.class, OnlineRecordingActivity.class,
                UserActivity.class, ChatPrivateAcitivity.class, IkaraWebActivity.class, ContestDetailsActivity.class};
        for (int push = 0; push < 2; push++)
            for (int i = 0; i < urls.length; i++) {
                if (push == 1 && (i < 2 || i == 6))
                    continue; // the push variant has no song, duet or contest routes
                Intent link = new Intent().putExtra("url", urls[i]);
                if (push == 0)
                    Robolectric.buildActivity(StatPendingLocalActivity.class, link).setup();
                else
                    Robolectric.buildActivity(StatPendingActivity.class, link).setup();
                final Intent[] opened = {null};
                waitUntil(new Callable<Boolean>() {
                    public Boolean call() {
                        return (opened[0] = next()) != null;
                    }
                });
                assertEquals(urls[i], screens[i].getName(), opened[0].getComponent().getClassName());
                Robolectric.buildActivity((Class<Activity>) screens[i], opened[0]).setup();
            }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startRegistersForPushOncePerVersionAndTheVersionRowCopiesTheId() throws Exception {
        final SharedPreferences kept = main.getSharedPreferences("MainActivity", 0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !kept.getString("registration_id", "").isEmpty();
            }
        });
        String id = kept.getString("registration_id", null);
        assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionCode, kept.getInt("appVersion", -1));
        Field store = BackendServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Field gcmIds = store.getType().getDeclaredField("gcmIds");
        gcmIds.setAccessible(true);
        Map<String, String> stored = (Map<String, String>) gcmIds.get(store.get(backend));
        assertEquals(id, stored.get(AppUtils.getDeviceUuid(main)));
        stored.clear();
        start(""); // the same version again, signed out
        final CountDownLatch started = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() { // runs after the start's own tasks
            public void run() {
                started.countDown();
            }
        });
        assertTrue(started.await(15, TimeUnit.SECONDS));
        assertTrue("registered again", stored.isEmpty());
        main.showFragment(10);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View version = settings.findPreference("version").getView(null, (ViewGroup) settings.getView());
        version.findViewById(R.id.lnVersion).performClick(); // the first tap only arms the copy
        version.findViewById(R.id.lnVersion).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("Gcm Token: " + id));
    }
}
