package zalroria.ikara;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import zalroria.ikara.ui.MainActivity;

/**
 * The start (README): MainActivity launched as the launcher intent does, against the backend
 * stand-in; its first screen, the song search, fills from the backend; a picture of the screen is
 * saved as target/start.png.
 */
public class StartTest extends AppTestCase {
    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zalroria.ikara");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        final ListView songs = (ListView) activity.findViewById(R.id.listView1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return songs.getAdapter().getCount() > 0;
            }
        });
        picture(activity.getWindow(), "start");
    }
}
