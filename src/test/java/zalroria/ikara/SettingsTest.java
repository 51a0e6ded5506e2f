package zalroria.ikara;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.Callable;

import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.FacebookConnectDialog;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.SearchFragment;
import zalroria.ikara.ui.lyrics.KaraokeDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (drawer and the newer settings screen), help, other apps and the self-update. */
public class SettingsTest extends AppTestCase {
    MainActivity main;

    void start() {
        main = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("zalroria.ikara")).setup().get();
    }

    void idle() {
        shadowOf(main.getMainLooper()).idle();
    }

    @Test
    public void lyricColourChosenInSettingsIsDrawn() throws Exception {
        start();
        main.showFragment(10);
        idle();
        PreferenceFragment settings = (PreferenceFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Preference male = settings.findPreference("color_of_male_lyric");
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == male)
                list.performItemClick(null, i, i);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        main.showFragment(2);
        idle();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SearchFragment.songs != null && !SearchFragment.songs.isEmpty();
            }
        });
        Song song = SearchFragment.songs.get(0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.songUrl), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity.ikaraPlayer.openRecordingScreen(song, false, "AUDIO_RECORDING");
        Robolectric.buildActivity(zalroria.ikara.ui.PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals("#FFF44336", KaraokeDisplay.maleColor);
    }

    @Test
    public void settingScreenRowsDoTheirWork() throws Exception {
        start();
        main.showFragment(9);
        idle();
        main.findViewById(R.id.btnSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        zalroria.ikara.ui.SettingActivity screen = Robolectric.buildActivity(zalroria.ikara.ui.SettingActivity.class, intent).setup().get();
        android.preference.PreferenceFragment settings = (android.preference.PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        ViewGroup list = (ViewGroup) settings.getView();

        settings.findPreference("connect_facebook").getView(null, list).findViewById(R.id.rlLogin).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FacebookConnectDialog);
        ShadowDialog.getLatestDialog().dismiss();

        View playThrough = settings.findPreference("play_throught").getView(null, list);
        playThrough.findViewById(R.id.lnHotApp).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEnable).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("isPlaythough", false));
        assertEquals(View.VISIBLE, playThrough.findViewById(R.id.btnTickPlaythrought).getVisibility());
        playThrough.findViewById(R.id.lnHotApp).performClick(); // turning it off needs no confirmation
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("isPlaythough", true));

        settings.findPreference("other_apps").getView(null, list).findViewById(R.id.lnHotApp).performClick();
        assertEquals("zalroria.ikara.ui.OtherAppsActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        View version = settings.findPreference("version").getView(null, list);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        version.findViewById(R.id.lnVersion).performClick(); // the first tap only arms the copy
        assertTrue(!clipboard.hasPrimaryClip());
        version.findViewById(R.id.lnVersion).performClick();
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Device ID: "));
    }

    @Test
    public void otherAppsListFromServerLessExcluded() throws Exception {
        start();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("exclusionApps", "example.testpiano").commit();
        final zalroria.ikara.ui.OtherAppsActivity apps = Robolectric.buildActivity(zalroria.ikara.ui.OtherAppsActivity.class,
                new Intent(main, zalroria.ikara.ui.OtherAppsActivity.class)).setup().get();
        final ListView list = (ListView) apps.findViewById(R.id.list_apps);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Test Drums", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void newerVersionOfferedDownloadsItsFile() throws Exception {
        System.setProperty("ikara.latestVersion", "2"); // the stand-in's setting for the version it offers
        try {
            start();
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
                }
            });
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    Intent install = shadowOf(main).peekNextStartedActivity();
                    return install != null && "application/vnd.android.package-archive".equals(install.getType());
                }
            });
            File apk = new File(shadowOf(main).getNextStartedActivity().getData().getPath());
            assertEquals(new File("stubs/backend/files/app.png").length(), apk.length());
        } finally {
            System.clearProperty("ikara.latestVersion");
        }
    }
}
