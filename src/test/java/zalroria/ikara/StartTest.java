package zalroria.ikara;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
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
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        screen.draw(new Canvas(picture));
        FileOutputStream out = new FileOutputStream(new File("target/start.png"));
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
