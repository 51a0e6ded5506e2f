/*
 * Serializable holder of app sharing details: the constructor fills default icon, store and
 * website addresses and leaves title, artist and shareUrl null.
 */
package zalroria.ikara;

import java.io.Serializable;

public final class AppInfo implements Serializable {
    public String title;
    public String artist;
    public String storeUrl;
    public String shareUrl;
    public String website;
    public String iconUrl;

    public AppInfo() {
        iconUrl = "http://www.karaoke-app.example/appicon.png";
        storeUrl = "https://play.google.com/store/apps/details?id=com.example.karaokeapp";
        shareUrl = null;
        website = "www.karaoke-app.example";
    }
}
