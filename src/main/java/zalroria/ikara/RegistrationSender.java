package zalroria.ikara;

import android.content.Context;

/** Sends the push registration id of this app version to the backend. */
public final class RegistrationSender {
	public static void send(Context context, String appVersion, String registrationId) {
		IkaraApi.storeGcmId(context, appVersion, registrationId);
	}
}
