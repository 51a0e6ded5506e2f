package zalroria.ikara.serializable;

import java.io.Serializable;

/**
 * One entry of the hot/other apps lists returned by GetHotApps and GetOtherApps.
 */
public class App implements Serializable {

    public String appName;

    /**
     * Package name, checked against the installed packages.
     */
    public String bundleId;

    public String desc;

    public String storeId;

    public String thumbnailUrl;

    /**
     * Compared with "FORCEINSTALL"; must not be null when read.
     */
    public String type;
}
