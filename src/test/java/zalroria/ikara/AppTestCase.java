package zalroria.ikara;

import android.app.Dialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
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
}
