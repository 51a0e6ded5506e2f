package zalroria.ikara;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import zalroria.ikara.ui.FacebookConnectDialog;
import zalroria.ikara.ui.FollowerActivity;
import zalroria.ikara.ui.IkaraWebActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.MyInfomationFragment;
import zalroria.ikara.ui.SearchFragment;
import zalroria.ikara.ui.SettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ways in by touch from the first screen, on a phone of 360 by 740 dp: on each screen every
 * control shown has a size, lies on the screen and, where touched, takes the touch; a picture of each
 * is saved as target/walk_NAME.png.
 */
@Config(qualifiers = "w360dp-h740dp")
public class WalkTest extends AppTestCase {
    MainActivity main;

    /** Lets the screen settle (its animations step as it is drawn), pictures it and checks its controls. */
    static void screen(Window window, String name) throws Exception {
        View decor = window.getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            decor.draw(new Canvas(picture));
        }
        try (FileOutputStream out = new FileOutputStream(new File("target/walk_" + name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        usable(decor, true);
    }

    /** A control shown has a size, a word or picture, and (outside a list or scrolled view) lies on the screen. */
    static void usable(View view, boolean placed) {
        if (!view.isShown() || view.getId() == R.id.left_drawer && !((DrawerLayout) view.getParent()).isDrawerOpen(view)
                || view.getParent() instanceof ViewPager && view.getLeft() != ((View) view.getParent()).getScrollX())
            return;
        if (view.hasOnClickListeners() || view instanceof Button || view instanceof EditText) {
            String name = view + " at " + view.getLeft() + "," + view.getTop();
            assertTrue(name + " has a size", view.getWidth() > 0 && view.getHeight() > 0);
            if (placed)
                shown(view);
            if (view instanceof Button && !(view instanceof CompoundButton))
                assertTrue(name + " has a word", ((Button) view).getText().length() > 0);
            if (view instanceof ImageView)
                assertTrue(name + " has a picture", ((ImageView) view).getDrawable() != null || view.getBackground() != null);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                usable(((ViewGroup) view).getChildAt(i), placed && !(view instanceof ScrollView || view instanceof AbsListView || view instanceof RecyclerView));
    }

    /** The dialog the last touch opened, checked and pictured. */
    static Dialog dialog(String name) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(name + " shown", dialog.isShowing());
        screen(dialog.getWindow(), name);
        return dialog;
    }

    /** The screen the last touch started, of the given class, checked and pictured. */
    static Activity started(Class<? extends Activity> type) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        screen(activity.getWindow(), type.getSimpleName());
        return activity;
    }

    /** Opens the drawer by the bar's button and touches its row of the given place. */
    void drawer(int position, String name) throws Exception {
        Toolbar bar = (Toolbar) main.findViewById(R.id.action_bar);
        int i = 0;
        while (!(bar.getChildAt(i) instanceof ImageButton))
            i++;
        touch(main.getWindow(), bar.getChildAt(i));
        screen(main.getWindow(), "drawer");
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        touch(main.getWindow(), drawer.getChildAt(position - drawer.getFirstVisiblePosition()));
        screen(main.getWindow(), name);
    }

    @Test
    public void everyScreenWithinReachIsUsable() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zalroria.ikara");
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Window window = main.getWindow();
        Dialog news = dialog("new_features");
        touch(news.getWindow(), news.findViewById(R.id.closeImageButton));
        ListView songs = (ListView) main.findViewById(R.id.listView1);
        waitUntil(() -> songs.getAdapter().getCount() > 0);
        screen(window, "search");

        touch(window, songs.getChildAt(0));
        Dialog menu = dialog("song_menu");
        touch(menu.getWindow(), ((ListView) menu.findViewById(R.id.listView1)).getChildAt(0));
        screen(window, "player");
        touch(window, main.findViewById(R.id.menuButton));
        dialog("player_menu").dismiss();

        drawer(6, "top_recordings");
        ListView top = (ListView) main.findViewById(R.id.listView1);
        waitUntil(() -> top.getAdapter().getCount() > 0);
        screen(window, "top_recordings");
        View row = top.getChildAt(0);
        touch(window, row.findViewById(R.id.webButton));
        started(IkaraWebActivity.class);
        touch(window, row.findViewById(R.id.shareButton));
        dialog("share").dismiss();

        drawer(9, "personal_page");
        touch(window, main.findViewById(R.id.connectButton));
        Dialog signIn = dialog("sign_in");
        assertTrue(signIn instanceof FacebookConnectDialog);
        System.setProperty("facebook.profile", "100001|Lan");
        touch(signIn.getWindow(), signIn.findViewById(R.id.facebook_login_button));
        System.clearProperty("facebook.profile");
        // signed in, the app shows the search screen again
        waitUntil(() -> MainActivity.currentUser.facebookId != null && main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchFragment);
        drawer(9, "profile");
        MyInfomationFragment page = (MyInfomationFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertNotNull(page);
        touch(window, main.findViewById(R.id.lnFollower));
        started(FollowerActivity.class);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.sliding_tabs);
        for (int tab = 1; tab < tabs.getTabCount(); tab++) {
            touch(window, ((ViewGroup) tabs.getChildAt(0)).getChildAt(tab));
            assertEquals(tab, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
            screen(window, "profile_tab" + tab);
        }
        touch(window, main.findViewById(R.id.btnSettings));
        Activity settings = started(SettingActivity.class);
        touch(settings.getWindow(), settings.findViewById(R.id.rlLogin));
        assertTrue(dialog("account") instanceof FacebookConnectDialog);

        drawer(10, "settings");
        drawer(11, "help");
        drawer(3, "favourites");
        drawer(5, "my_recordings");
        drawer(7, "search_recordings");
        ((EditText) main.findViewById(R.id.editText1)).setText("Morning");
        touch(window, main.findViewById(R.id.imageButton1));
        ListView found = (ListView) main.findViewById(R.id.listView1);
        waitUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        screen(window, "recordings_found");
    }
}
