package zalroria.ikara;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import backend.BackendServer;
import zalroria.ikara.ui.FacebookConnectDialog;
import zalroria.ikara.ui.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in runs on the address the app is pointed at
 * (the "ikara.server" setting, set by the pom), seeded with stubs/backend/seed.json.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
    static BackendServer backend;

    /** Each test class gets the backend stand-in afresh, with the seed's data. */
    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend != null)
            backend.stop();
        backend = BackendServer.start(URI.create(System.getProperty("ikara.server")).getPort(),
                new File("stubs/backend/seed.json"), new File("target/backend-files"));
    }

    /** Each test starts as a fresh process would: signed out, no sign-in dialog counted as open. */
    @Before
    public void freshProcess() throws Exception {
        Field shown = FacebookConnectDialog.class.getDeclaredField("shown");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
        LoginManager.getInstance().logOut();
        FirebaseAuth.getInstance().signOut();
        MainActivity.currentUser = null;
    }

    /** Dialogs left open close with the test, as they would with its process. */
    @After
    public void closeDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                dialog.dismiss();
    }

    /** Runs the main looper, where background tasks post their results, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lays the window out as a 480x800 phone screen and draws it; the picture is saved as target/<name>.png if named. */
    protected static Bitmap picture(Window window, String name) throws Exception {
        View screen = window.getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        if (name != null)
            try (FileOutputStream out = new FileOutputStream(new File("target/" + name + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        return picture;
    }

    /** Where the view shows on the window laid out as a 480x800 screen; fails if it shows nowhere on it. */
    protected static Rect shown(View view) {
        Rect at = new Rect(0, 0, view.getWidth(), view.getHeight());
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            View parent = (View) v.getParent();
            at.offset(v.getLeft() - parent.getScrollX(), v.getTop() - parent.getScrollY());
            assertTrue(view + " on the screen", view.isShown() && at.intersect(0, 0, parent.getWidth(), parent.getHeight()) && !at.isEmpty());
        }
        return at;
    }

    /** A finger's tap on the middle of the view, on the window laid out as a 480x800 screen. */
    protected static void tap(Window window, View view) throws Exception {
        picture(window, null);
        touch(window, view);
    }

    /** A finger's tap on the middle of the view, on the window as it is laid out; the view must lie on it. */
    protected static void touch(Window window, View view) {
        Rect at = shown(view);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            window.getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.exactCenterX(), at.exactCenterY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The view's text stands out in the picture: its pixels span dark and light. */
    protected static void assertReadable(Bitmap picture, View text) {
        Rect at = shown(text);
        float low = 1, high = 0;
        for (int x = at.left; x < at.right; x++)
            for (int y = at.top; y < at.bottom; y++) {
                float[] hsv = new float[3];
                Color.colorToHSV(picture.getPixel(x, y), hsv);
                low = Math.min(low, hsv[2]);
                high = Math.max(high, hsv[2]);
            }
        assertTrue(text + " readable", high - low > 0.5f);
    }
}
