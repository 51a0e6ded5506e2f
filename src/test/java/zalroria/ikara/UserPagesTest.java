package zalroria.ikara;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentStatePagerAdapter;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetFollowedUsersRequest;
import zalroria.ikara.serializable.ImageUser;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.DisplayImageActivity;
import zalroria.ikara.ui.FacebookConnectDialog;
import zalroria.ikara.ui.FollowerActivity;
import zalroria.ikara.ui.FollowingActivity;
import zalroria.ikara.ui.FriendsListActivity;
import zalroria.ikara.ui.ImageFragment;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.MyRecordingFragment;
import zalroria.ikara.ui.NearByUserActivity;
import zalroria.ikara.ui.UserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** User pages: the own profile, another user's page, followers, friends, nearby users, photos. */
public class UserPagesTest extends AppTestCase {
    /** A fresh start of the app (no Facebook session); signedIn names the user restored from the saved preference. */
    static MainActivity launch(String signedIn) {
        MainActivity.currentUser = null;
        com.facebook.login.LoginManager.getInstance().logOut();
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

    /** Signs in through the app's Facebook login (the stand-in completes it with the profile "id|name"). */
    static void signIn(MainActivity main, String profile) throws Exception {
        System.setProperty("facebook.profile", profile);
        FacebookConnectDialog dialog = new FacebookConnectDialog(main);
        dialog.show();
        dialog.findViewById(R.id.facebook_login_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.currentUser.password != null;
            }
        });
    }

    /** The row of the list that shows the recording, once it does. */
    static View row(final ListView list, final String recordingId) throws Exception {
        final int[] row = { -1 };
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof Recording && recordingId.equals(((Recording) item).recordingId))
                        row[0] = i;
                }
                return row[0] >= 0;
            }
        });
        return list.getAdapter().getView(row[0], null, list);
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
    public void userPageFromARecordingUnfollowsAndFollows() throws Exception {
        MainActivity main = launch(null);
        signIn(main, "100001|Lan");
        main.showHome();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView feed = (ListView) main.findViewById(R.id.listview);
        row(feed, "R3").findViewById(R.id.imgAvatar).performClick();
        Intent userPage = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        UserActivity hoa = next(UserActivity.class);
        View page = hoa.getWindow().getDecorView();
        waitForText(page, R.id.userScreenNameTextView, "Hoa");
        assertEquals(3 + 3, ((RecyclerView) page.findViewById(R.id.recycler_recordings)).getAdapter().getItemCount());
        int followers = Integer.parseInt(((TextView) page.findViewById(R.id.userScreenFollowedNoTextView)).getText().toString());
        assertEquals(hoa.getString(R.string.unfriend), ((TextView) page.findViewById(R.id.btnAddFriend)).getText().toString());
        page.findViewById(R.id.btnAddFriend).performClick();
        assertEquals(hoa.getString(R.string.add_friend), ((TextView) page.findViewById(R.id.btnAddFriend)).getText().toString());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !follows("100001", "100003");
            }
        });
        page = Robolectric.buildActivity(UserActivity.class, userPage).setup().get().getWindow().getDecorView();
        waitForText(page, R.id.userScreenFollowedNoTextView, "" + (followers - 1));
        assertEquals(hoa.getString(R.string.add_friend), ((TextView) page.findViewById(R.id.btnAddFriend)).getText().toString());
        page.findViewById(R.id.btnAddFriend).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return follows("100001", "100003");
            }
        });
    }

    @Test
    public void followersAndFollowingListSeededUsersAndNoneForAUserNobodyFollows() throws Exception {
        MainActivity main = launch(LAN);
        View profile = personalPage(main);
        profile.findViewById(R.id.lnFollower).performClick();
        assertEquals("Minh Hoa Tuan", names((ListView) next(FollowerActivity.class).findViewById(R.id.list), 3));
        profile.findViewById(R.id.lnFollowing).performClick();
        assertEquals("Minh Hoa", names((ListView) next(FollowingActivity.class).findViewById(R.id.list), 2));
        final FollowerActivity none = Robolectric.buildActivity(FollowerActivity.class, new Intent().putExtra("facebookId", "100004")).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return none.findViewById(R.id.emptyTextView).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("", names((ListView) none.findViewById(R.id.list), 0));
        backend.stop(); // a list that can't be loaded says so
        backend = null;
        try {
            Robolectric.buildActivity(FollowerActivity.class, new Intent().putExtra("facebookId", "100001")).setup();
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return main.getString(R.string.networkErrorMessage).equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            startBackend();
        }
    }

    @Test
    public void friendsSearchAndNearbyUsers() throws Exception {
        MainActivity main = launch(LAN);
        main.showHome();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.friendsLayout).performClick();
        final FriendsListActivity friends = next(FriendsListActivity.class);
        ListView list = (ListView) friends.findViewById(R.id.list);
        assertEquals("Minh Hoa", names(list, 2));
        for (String query : new String[] {"tua", "nobody"}) {
            Server.searchUsersResponse = null;
            ((EditText) friends.findViewById(R.id.search_field)).setText(query);
            friends.findViewById(R.id.search_field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return Server.searchUsersResponse != null && friends.findViewById(R.id.progress_bar).getVisibility() == View.INVISIBLE;
                }
            });
            assertEquals(query.equals("tua") ? "Tuan" : "", names(list, 0));
        }
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(21.03);
        here.setLongitude(105.85);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        friends.findViewById(R.id.see_nearby_users_btn).performClick();
        assertEquals("Mai Minh Hoa Tuan", names((ListView) next(NearByUserActivity.class).findViewById(R.id.act_nearby_user_lv), 4));
    }

    @Test
    public void photoIsAddedViewedAndRemoved() throws Exception {
        MainActivity main = launch(LAN);
        View profile = personalPage(main);
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(2);
        RecyclerView grid = (RecyclerView) profile.findViewById(R.id.list);
        final ArrayList<ImageUser> images = images((ViewPager) profile.findViewById(R.id.viewpager));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return images.size() == 1;
            }
        });
        cell(grid, 3).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(93, pick.requestCode);
        File photo = File.createTempFile("photo", ".png");
        java.nio.file.Files.copy(new File("stubs/backend/files/avatar2.png").toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return images.size() == 2;
            }
        });
        final ImageUser added = images.get(0);
        File stored = new File(Uri.parse(added.imageUrl).getPath());
        assertTrue(stored.exists());
        assertEquals(added.imageUrl, firebase("ikara/users/100001/images/" + added.idRef + "/imageUrl"));
        cell(grid, 3).performClick();
        assertEquals("ADDIMAGE", images.get(1).imageUrl); // the grid keeps its add tile while the viewer shows the photo
        next(DisplayImageActivity.class).findViewById(R.id.deleteButton).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return images.size() == 1 && firebase("ikara/users/100001/images") == null;
            }
        });
        assertFalse(stored.exists());
    }

    /** The own profile's image grid keeps its own images while another user's page shows his. */
    @Test
    public void ownImageGridKeepsItsImagesWhileAnotherUsersGridIsOpen() throws Exception {
        FirebaseDatabase.getInstance().getReference("ikara/users/100001/images/a").setValue(new ImageUser("file:///lan.png", "lan.png", 0).toMap());
        FirebaseDatabase.getInstance().getReference("ikara/users/100002/images/b").setValue(new ImageUser("file:///minh.png", "minh.png", 0).toMap());
        ViewPager tabs = (ViewPager) personalPage(launch(LAN)).findViewById(R.id.viewpager);
        tabs.setCurrentItem(2);
        final ArrayList<ImageUser> own = images(tabs);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return own.size() == 2;
            }
        });
        User minh = new User();
        minh.facebookId = "100002";
        minh.name = "Minh";
        ViewPager userTabs = (ViewPager) Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("user", minh)).setup().get().findViewById(R.id.viewpager);
        userTabs.setCurrentItem(2);
        final ArrayList<ImageUser> minhs = images(userTabs);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return minhs.size() == 1 && "file:///minh.png".equals(minhs.get(0).imageUrl);
            }
        });
        assertEquals("file:///lan.png ADDIMAGE", own.get(0).imageUrl + " " + own.get(own.size() - 1).imageUrl);
        assertEquals(2, own.size());
    }

    @Test
    public void signedOutTheProfileOffersSignInAndAUserPageAsksForIt() throws Exception {
        MainActivity main = launch(null);
        View profile = personalPage(main);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.connectButton).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.infoLayout).getVisibility());
        User minh = new User();
        minh.facebookId = "100002";
        minh.name = "Minh";
        final UserActivity page = Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("user", minh)).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.btnAddFriend).isEnabled();
            }
        });
        for (int button : new int[] {R.id.btnAddFriend, R.id.btnChat}) {
            ShadowDialog.reset();
            page.findViewById(button).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof FacebookConnectDialog);
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The list behind the image grid on page 2 of a profile's or user page's tabs. */
    static ArrayList<ImageUser> images(ViewPager tabs) {
        return ((ImageFragment) ((FragmentStatePagerAdapter) tabs.getAdapter()).getItem(2)).images;
    }

    /** The grid cell at the adapter position, bound by its adapter. */
    @SuppressWarnings("unchecked")
    static View cell(RecyclerView grid, int position) {
        RecyclerView.Adapter adapter = grid.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(grid, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.image_user);
    }

    /** What the Firebase stand-in holds at the path. */
    static Object firebase(String path) {
        final Object[] value = {null};
        com.google.firebase.database.ValueEventListener listener = new com.google.firebase.database.ValueEventListener() {
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        };
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(listener);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        FirebaseDatabase.getInstance().getReference(path).removeEventListener(listener);
        return value[0];
    }
}
