/*
 * Adds up elapsed wall-clock milliseconds per marker name through a single shared instance. The
 * first toggleMarker call for a name stores a start time, and the next call adds the elapsed span
 * to that name's total and clears the start.
 */
package zalroria.ikara.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Benchmark {
    public static Benchmark instance;
    Map<String, Long> staringTimes = new HashMap<String, Long>();
    Map<String, Long> totals = new HashMap<String, Long>();

    /**
     * Created lazily on first use; the public constructor also replaces the shared instance, which
     * discards any running markers.
     */
    private static Benchmark getInstance() {
        if (instance == null)
            instance  = new Benchmark();
        return instance;
    }
    public Benchmark() {
        instance = this;
    }

    public static void toggleMarker(String name) {
        if (getInstance().staringTimes.containsKey(name))
        {


            // Example: toggles at 1000 and 1250, then at 2000 and 2100, leave a total of 350 for
            // that name.
            Long endTime = System.currentTimeMillis();
            Long startTime = getInstance().staringTimes.get(name);
            getInstance().staringTimes.remove(name);

            if (getInstance().totals.get(name) == null)
            {
                getInstance().totals.put(name, endTime - startTime);
            }
            else
                getInstance().totals.put(name, endTime - startTime + getInstance().totals.get(name));
        }
        else {
            if (!getInstance().staringTimes.containsKey(name))
            {
                getInstance().staringTimes.put(name, System.currentTimeMillis());
            }
            else {
                Log.d("Timing_Benchmark", "Marker " + name + " was not started.");
            }
        }
    }
}
