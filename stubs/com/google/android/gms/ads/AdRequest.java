// Stands in for AdMob's AdRequest: an empty request (no ad is ever served here).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    AdRequest() {
    }
}
