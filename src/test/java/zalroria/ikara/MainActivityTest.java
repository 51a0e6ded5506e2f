package zalroria.ikara;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import zalroria.ikara.ui.DrawerItem;
import zalroria.ikara.ui.FavoriteFragment;
import zalroria.ikara.ui.HelpFragment;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.MyInfomationFragment;
import zalroria.ikara.ui.NewFeaturesDialog;
import zalroria.ikara.ui.PlayerFragment;
import zalroria.ikara.ui.PrefsFragment;
import zalroria.ikara.ui.RecordingFragment;
import zalroria.ikara.ui.SearchFragment;
import zalroria.ikara.ui.SearchRecordingsFragment;
import zalroria.ikara.ui.TopRecordingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: MainActivity's drawer shell, its screens, and what a launch does once. */
public class MainActivityTest extends AppTestCase {
    private static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zalroria.ikara");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static Fragment shown(MainActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void drawerListsGroupsAndItemsAndOpensEachScreen() {
        MainActivity activity = launch();
        assertTrue(shown(activity) instanceof SearchFragment);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(12, drawer.getAdapter().getCount());
        int headers = 0;
        for (int i = 0; i < 12; i++)
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getTitle() != null)
                headers++;
        assertEquals(3, headers);
        Class<?>[] screens = { null, PlayerFragment.class, SearchFragment.class, FavoriteFragment.class, null,
                RecordingFragment.class, TopRecordingsFragment.class, SearchRecordingsFragment.class, null,
                MyInfomationFragment.class, PrefsFragment.class, HelpFragment.class };
        for (int i = 0; i < 12; i++) {
            Fragment before = shown(activity);
            drawer.performItemClick(null, i, i);
            if (screens[i] == null)
                assertTrue("a header keeps the screen", shown(activity) == before);
            else
                assertEquals(screens[i], shown(activity).getClass());
        }
    }

    @Test
    public void firstLaunchOfAVersionShowsWhatIsNewOnceAndStartupRuns() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("instruction2131427501", true).putInt("totalRecordingCounter", 7).commit();
        launch();
        Dialog news = ShadowDialog.getLatestDialog();
        assertTrue(news instanceof NewFeaturesDialog);
        Bitmap picture = picture(news.getWindow(), "new_features");
        assertReadable(picture, news.findViewById(R.id.textView1));
        assertReadable(picture, news.findViewById(R.id.textView2));
        tap(news.getWindow(), news.findViewById(R.id.closeImageButton));
        assertFalse(news.isShowing());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.totalRecordingCount == 7 && MainActivity.tutorial1Shown;
            }
        });
        assertTrue(new File(MainActivity.appDataPath + "recordings").isDirectory());
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backAsksToConfirmExit() {
        MainActivity activity = launch();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirmExiting), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
    }
}
