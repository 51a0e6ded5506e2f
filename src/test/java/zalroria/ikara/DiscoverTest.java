package zalroria.ikara;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.DeleteRecordingRequest;
import zalroria.ikara.serializable.DisconnectFacebookAccountRequest;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.UploadRecordingRequest;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.DiscoverFragment;
import zalroria.ikara.ui.FacebookConnectDialog;
import zalroria.ikara.ui.FriendsListActivity;
import zalroria.ikara.ui.IkaraWebActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.RecordingContextDialog;
import zalroria.ikara.ui.TopDuetActivity;
import zalroria.ikara.ui.TopRecordingsActivity;
import zalroria.ikara.ui.TopUsersActivity;
import zalroria.ikara.ui.TrendRecordingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discover feed and the charts: MainActivity's home and charts sections, the drawer's old charts and recording search. */
public class DiscoverTest extends AppTestCase {
    static MainActivity start() {
        MainActivity.currentUser = null;
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zalroria.ikara");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ids of a list's recordings (or users), "-" for a placeholder row. */
    static String ids(final ListView list, final int rows) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() >= rows;
            }
        });
        return ids(list.getAdapter());
    }

    static String ids(ListAdapter adapter) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            s.append(o instanceof Recording ? ((Recording) o).recordingId : o instanceof User ? ((User) o).name : "-").append(' ');
        }
        return s.toString().trim();
    }

    /** The activity the app just started (past permission requests), built with the app's own intent. */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent;
        do
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent.getComponent() == null);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The row at a position of a RecyclerView, made and bound by its adapter as the view would. */
    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder bound(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void feedListsNewestFirstPagesOnAndLinksStoreAndFriends() throws Exception {
        List<String> added = new ArrayList<String>();
        try {
            for (int i = 0; i < 8; i++) {
                // a 21st public recording, so the feed has a second page
                UploadRecordingRequest upload = new UploadRecordingRequest();
                upload.userId = "feed-test-device";
                upload.yourName = "Feeder";
                upload.recording = new Recording();
                upload.recording.songId = 3;
                added.add(Server.api.uploadRecording(DigitalSignature.sign(Utils.toJson(upload))).execute().body().recordingId);
            }
            MainActivity activity = start();
            // as in a fresh install: no account on this device (earlier tests signed it in), no feed pages kept in statics
            DisconnectFacebookAccountRequest signOut = new DisconnectFacebookAccountRequest();
            signOut.userId = Utils.getCachedDeviceId(activity);
            Server.api.disconnectFacebookAccount(DigitalSignature.sign(Utils.toJson(signOut))).execute();
            DiscoverFragment.feedPageCount = 0;
            activity.showHome();
            idle();
            ListView feed = (ListView) activity.findViewById(R.id.listview);
            assertTrue(ids(feed, 22).endsWith(" R1 R13 R2 R14 R3 R4 R7 R6 R5 R8 R9 R10 -"));
            feed.setSelection(21);
            assertTrue(ids(feed, 23).endsWith(" R10 R12 -"));
            final RecyclerView products = (RecyclerView) activity.findViewById(R.id.productsRecycler);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return products.getAdapter() != null;
                }
            });
            RecyclerView.ViewHolder product = bound(products, 0);
            assertEquals("120,000 đ", ((TextView) product.itemView.findViewById(R.id.store_price)).getText().toString());
            assertEquals("20%", ((TextView) product.itemView.findViewById(R.id.discount)).getText().toString());
            product.itemView.findViewById(R.id.item_container).performClick();
            assertTrue(next(IkaraWebActivity.class).getIntent().getStringExtra("url").endsWith("product_id=P1"));
            assertEquals(2, products.getAdapter().getItemCount());
            activity.findViewById(R.id.friendsLayout).performClick();
            next(FriendsListActivity.class);
            activity.findViewById(R.id.rankingLayout).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof FacebookConnectDialog);
        } finally {
            for (String id : added) {
                DeleteRecordingRequest delete = new DeleteRecordingRequest();
                delete.userId = "feed-test-device";
                delete.recordingId = id;
                Server.api.deleteRecording(DigitalSignature.sign(Utils.toJson(delete))).execute();
            }
        }
    }

    @Test
    public void trendsOpenTheChartsOfRecordingsUsersAndDuets() throws Exception {
        MainActivity activity = start();
        activity.showCharts();
        idle();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.gridSongListView);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getItemCount() > 3;
            }
        });
        StringBuilder trend = new StringBuilder();
        for (Recording r : TrendRecordingsFragment.recordings)
            trend.append(r == null ? "-" : r.recordingId).append(' ');
        assertEquals("- R1 R3 R14 R2 R5 R12 R10 R13 R6 R7 - R8 R4 R9 ", trend.toString());
        RecyclerView.ViewHolder header = bound(grid, 0);
        header.itemView.findViewById(R.id.recordingsButton).performClick();
        TopRecordingsActivity top = next(TopRecordingsActivity.class);
        ListView topList = (ListView) top.findViewById(R.id.recyclerView);
        assertEquals("R1 R2 R13 -", ids(topList, 4));
        top.findViewById(R.id.third_tab).performClick();
        assertEquals("R10 R3 R5 R1 R14 - R6 R2 R8 R7 R9 R4 R13 -", ids(topList, 14));
        header.itemView.findViewById(R.id.usersButton).performClick();
        TopUsersActivity users = next(TopUsersActivity.class);
        assertEquals("Tuan Lan Hoa Minh Mai -", ids((ListView) users.findViewById(R.id.listView), 6));
        header.itemView.findViewById(R.id.duetButton).performClick();
        final TopDuetActivity duets = next(TopDuetActivity.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !duets.loading;
            }
        });
        assertEquals("R6", duets.recordings.get(0).recordingId);
        assertEquals("R7", duets.recordings.get(1).recordingId);
        assertEquals(2, duets.recordings.size());
    }

    @Test
    public void drawerTopRecordingsListsEachTab() throws Exception {
        MainActivity activity = start();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 6, 6);
        idle();
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        activity.findViewById(R.id.dailyTop).performClick();
        assertEquals("R1 R2 R13", ids(list, 3));
        activity.findViewById(R.id.monthlyTop).performClick();
        assertEquals("R10 R3 R5 R1 R14 R6 R2 R8 R7 R9 R4 R13", ids(list, 12));
    }

    @Test
    public void drawerSearchRecordingsFindsAndActsOnRows() throws Exception {
        MainActivity activity = start();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 7, 7);
        idle();
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        EditText box = (EditText) activity.findViewById(R.id.editText1);
        final View search = activity.findViewById(R.id.imageButton1);
        Callable<Boolean> searched = new Callable<Boolean>() {
            public Boolean call() {
                return search.getVisibility() == View.VISIBLE;
            }
        };
        waitUntil(searched);
        box.setText("nothing like this");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(searched);
        assertEquals(0, list.getAdapter().getCount());
        box.setText("Morning");
        activity.findViewById(R.id.imageButton1).performClick();
        assertEquals("R1 R13", ids(list, 2));
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.webButton).performClick();
        assertTrue(next(IkaraWebActivity.class).getIntent().getStringExtra("url").contains("recording.jsp?id=R1&"));
        row.findViewById(R.id.likeButton).performClick();
        assertTrue(next(IkaraWebActivity.class).getIntent().getStringExtra("url").contains("like.jsp?id=R1&"));
        row.findViewById(R.id.commentButton).performClick();
        assertTrue(next(IkaraWebActivity.class).getIntent().getStringExtra("url").contains("comment.jsp?id=R1&"));
        row.findViewById(R.id.shareButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RecordingContextDialog);
        final Recording r1 = (Recording) list.getAdapter().getItem(0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(System.getProperty("ikara.server") + "/files/vocal1.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        row.findViewById(R.id.playButton).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.playbackManager.player.isPlaying() && r1.isPlaying;
            }
        });
        list.getAdapter().getView(0, row, list).findViewById(R.id.playButton).performClick();
        assertFalse(MainActivity.playbackManager.player.isPlaying());
        row.findViewById(R.id.downloadButton).performClick();
        final File saved = new File(MainActivity.appDataPath + "recordings/Morning Rain 1.mp3");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return saved.length() > 0;
            }
        });
    }
}
