package zalroria.ikara;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.DiscoverFragment;
import zalroria.ikara.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discover feed and the charts, reached from MainActivity's sections and drawer. */
public class DiscoverTest extends AppTestCase {
    static MainActivity start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zalroria.ikara");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void feedListsNewestRecordings() throws Exception {
        MainActivity activity = start();
        activity.showHome();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DiscoverFragment.feedRecordings.size() > 0;
            }
        });
        Recording first = (Recording) list.getAdapter().getItem(1);
        assertEquals("R1", first.recordingId);
    }
}
