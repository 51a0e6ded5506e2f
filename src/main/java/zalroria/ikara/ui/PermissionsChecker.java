/*
 * Reports whether the app lacks any of the given runtime permissions, checked against the context
 * supplied at construction.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsChecker {
    private final Context context;

    public PermissionsChecker(Context context) {
        this.context = context;
    }

    /**
     * Returns true at the first denied permission. For ("A", "B") with A granted and B denied, the
     * loop checks both and returns true. With no arguments it returns false.
     */
    public final boolean lacksAnyPermission(String... permissions) {
        boolean lacksPermission = false;
        for (String permission : permissions) {
            lacksPermission = (ContextCompat.checkSelfPermission(context,
                    permission) == PackageManager.PERMISSION_DENIED);
            if (lacksPermission)
                break;
        }
        return lacksPermission;
    }
}
