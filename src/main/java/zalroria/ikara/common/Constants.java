package zalroria.ikara.common;

/** Shared settings of the newer code: the upload host number and the store's billing key. */
public final class Constants {
    /** The number in the upload host's name; the uploaders switch between 2 and 3 on failure. */
    public static int uploadServer = 2;
    /** The app's public key for Google Play billing; none is set here. */
    public static String BILLING_PUBLIC_KEY = "";
}
