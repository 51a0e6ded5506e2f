/*
 * Holds a mutable language code, "vi" by default, and the lowercase app name.
 */
package zalroria.ikara.common;

import java.util.Locale;

public final class AppConstants {
	public static String language = "vi";
    public static String appName() {
        return "ikara".toLowerCase(Locale.US);
    }
}
