// Stands in for Google Cloud Messaging: registering answers a registration id made from the device
// (its ANDROID_ID and the app's package) and the sender ids, the same for the same inputs. No
// message is ever delivered.
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "/" + context.getPackageName();
        return "APA91" + UUID.nameUUIDFromBytes((device + "/" + Arrays.toString(senderIds))
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
