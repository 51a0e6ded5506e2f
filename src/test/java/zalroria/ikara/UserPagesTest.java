package zalroria.ikara;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetFollowedUsersRequest;
import zalroria.ikara.serializable.ImageUser;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.ChooseTypeRecordingActivity;
import zalroria.ikara.ui.DisplayImageActivity;
import zalroria.ikara.ui.FacebookConnectDialog;
import zalroria.ikara.ui.FollowerActivity;
import zalroria.ikara.ui.FollowingActivity;
import zalroria.ikara.ui.FriendsListActivity;
import zalroria.ikara.ui.ImageFragment;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.MyRecordingFragment;
import zalroria.ikara.ui.NearByUserActivity;
import zalroria.ikara.ui.OnlineRecordingActivity;
import zalroria.ikara.ui.UserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** User pages: the own profile, another user's page, followers, friends, nearby users, photos. */
public class UserPagesTest extends AppTestCase {
    /** A fresh start of the app; signedIn names the user restored from the saved preference. */
    static MainActivity launch(String signedIn) {
        MainActivity.currentUser = null;
        if (signedIn != null)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("facebookUser", signedIn).commit();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zalroria.ikara");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static final String LAN = "{\"facebookId\":\"100001\",\"name\":\"Lan\",\"password\":\"pw-lan\"}";

    @Before
    public void reset() {
        System.clearProperty("facebook.profile");
        FirebaseDatabase.reset();
    }

    static View personalPage(MainActivity main) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 9, 9);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void waitForText(final View root, final int id, final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(((TextView) root.findViewById(id)).getText().toString());
            }
        });
    }

    /** The names a list shows, once it shows count rows. */
    static String names(final ListView list, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= count;
            }
        });
        StringBuilder s = new StringBuilder();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) instanceof User)
                s.append(((User) a.getItem(i)).name).append(' ');
        return s.toString().trim();
    }

    /** Clicks the row of the list whose song or recording is named, and opens what it starts. */
    static <T extends Activity> T openRow(final ListView list, final String name, Class<T> type) throws Exception {
        final int[] row = { -1 };
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof Song && name.equals(((Song) item).songName) || item instanceof Recording && name.equals(((Recording) item).recordingId))
                        row[0] = i;
                }
                return row[0] >= 0;
            }
        });
        System.out.println("DBG row " + row[0] + " of " + list.getAdapter().getCount() + " " + list.getAdapter().getItem(row[0]).getClass());
        list.getAdapter().getView(row[0], null, list).performClick();
        System.out.println("DBG next " + shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() + " " + MainActivity.ikaraPlayer.currentRecording);
        return next(type);
    }

    static boolean follows(String from, String to) throws Exception {
        GetFollowedUsersRequest request = new GetFollowedUsersRequest();
        request.facebookId = to;
        for (User user : Server.api.getFollowedUsers(DigitalSignature.sign(Utils.toJson(request))).execute().body().users)
            if (from.equals(user.facebookId))
                return true;
        return false;
    }

    @Test
    public void ownProfileSignsInAndShowsItsTabsAndCounts() throws Exception {
        System.setProperty("facebook.profile", "100001|Lan");
        MainActivity main = launch(null);
        View page = personalPage(main);
        assertEquals(View.GONE, page.findViewById(R.id.profileLayout).getVisibility());
        page.findViewById(R.id.connectButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.facebook_login_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "pw-lan".equals(MainActivity.currentUser.password);
            }
        });
        final View profile = personalPage(main);
        waitForText(profile, R.id.followerText, "3");
        assertEquals("2", ((TextView) profile.findViewById(R.id.followingText)).getText().toString());
        assertEquals("Lan", ((TextView) profile.findViewById(R.id.nameText)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profileLayout).getVisibility());
        ViewPager tabs = (ViewPager) profile.findViewById(R.id.viewpager);
        assertEquals(3, tabs.getAdapter().getCount());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (Recording r : MyRecordingFragment.recordings)
                    if ("R10".equals(r.recordingId))
                        return true;
                return false;
            }
        });
        tabs.setCurrentItem(1);
        final RecyclerView duets = (RecyclerView) profile.findViewById(R.id.my_recycler_view);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return duets.getAdapter().getItemCount() > 0;
            }
        });
    }

    @Test
    public void userPageFromARecordingFollowsAndUnfollows() throws Exception {
        MainActivity main = launch(LAN);
        ChooseTypeRecordingActivity song = openRow((ListView) main.findViewById(R.id.listView1), "Morning Rain", ChooseTypeRecordingActivity.class);
        OnlineRecordingActivity recording = openRow((ListView) song.findViewById(R.id.viewpager).findViewById(R.id.listView1), "R13", OnlineRecordingActivity.class);
        recording.findViewById(R.id.imgUser1).performClick();
        Intent userPage = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        UserActivity mai = next(UserActivity.class);
        waitForText(mai.findViewById(R.id.userScreenNameTextView).getRootView(), R.id.userScreenNameTextView, "Mai");
        int followers = Integer.parseInt(((TextView) mai.findViewById(R.id.userScreenFollowedNoTextView)).getText().toString());
        assertFalse(follows("100001", "100005"));
        mai.findViewById(R.id.btnAddFriend).performClick();
        assertEquals(mai.getString(R.string.unfriend), ((TextView) mai.findViewById(R.id.btnAddFriend)).getText().toString());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return follows("100001", "100005");
            }
        });
        UserActivity again = Robolectric.buildActivity(UserActivity.class, userPage).setup().get();
        waitForText(again.getWindow().getDecorView(), R.id.userScreenFollowedNoTextView, "" + (followers + 1));
        again.findViewById(R.id.btnAddFriend).performClick();
        assertEquals(mai.getString(R.string.add_friend), ((TextView) again.findViewById(R.id.btnAddFriend)).getText().toString());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !follows("100001", "100005");
            }
        });
    }
}
