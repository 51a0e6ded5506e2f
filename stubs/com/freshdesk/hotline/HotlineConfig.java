// Stands in for Freshdesk Hotline's HotlineConfig: the app id and key.
package com.freshdesk.hotline;

public class HotlineConfig {
    private final String appId;
    private final String appKey;

    public HotlineConfig(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }
}
