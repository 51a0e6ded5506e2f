// Stands in for Freshdesk Hotline (help FAQs and support chat): it keeps the user details given to it,
// and the FAQ screen opens nothing.
package com.freshdesk.hotline;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Hotline {
    private static final Hotline INSTANCE = new Hotline();

    private HotlineConfig config;
    private HotlineUser user = new HotlineUser();
    private final Map<String, String> userProperties = new HashMap<String, String>();

    public static Hotline getInstance(Context context) {
        return INSTANCE;
    }

    public void init(HotlineConfig config) {
        this.config = config;
    }

    public HotlineUser getUser() {
        return user;
    }

    public void updateUser(HotlineUser user) {
        this.user = user;
    }

    public void updateUserProperties(Map<String, String> properties) {
        userProperties.putAll(properties);
    }

    public void updateGcmRegistrationToken(String token) {
    }

    public static void showFAQs(Context context) {
    }
}
