// Stands in for the Facebook SDK's LoginManager. No Facebook app or web page is opened: the login
// succeeds with the profile named by the system property facebook.profile ("id|name"; token
// "token-<id>") and is cancelled when it is unset. The result goes, on the main thread, to the
// activity's onActivityResult (request code REQUEST_CODE), which the app forwards to its
// CallbackManager; if it does not reach a registered callback that way, the callback registered
// last gets it directly.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager {
    public static final int REQUEST_CODE = 0x4642;
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> lastCallback;
    private boolean pending;
    private Set<String> permissions = new LinkedHashSet<String>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        if (callbackManager != null) {
            callbackManager.setLoginCallback(callback);
        }
        lastCallback = callback;
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        this.permissions = new LinkedHashSet<String>(permissions);
        pending = true;
        final int resultCode = profileSetting() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendToActivity(activity, resultCode);
                deliver(lastCallback, resultCode);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** Hands a pending login's result to the callback (called by CallbackManager.onActivityResult). */
    public void deliver(FacebookCallback<LoginResult> callback, int resultCode) {
        if (!pending || callback == null) {
            return;
        }
        pending = false;
        String[] profile = profileSetting();
        if (resultCode == Activity.RESULT_OK && profile != null) {
            AccessToken token = new AccessToken("token-" + profile[0], profile[0]);
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(profile[0], profile[1]));
            callback.onSuccess(new LoginResult(token, permissions));
        } else {
            callback.onCancel();
        }
    }

    private static void sendToActivity(Activity activity, int resultCode) {
        for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
            Method method;
            try {
                method = c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                method.setAccessible(true);
                method.invoke(activity, REQUEST_CODE, resultCode, new Intent());
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException | RuntimeException e) {
                // not reachable: the direct delivery follows
            }
            return;
        }
    }

    /** {id, name} from facebook.profile, or null when it is unset. */
    private static String[] profileSetting() {
        String value = System.getProperty("facebook.profile");
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        value = value.trim();
        int bar = value.indexOf('|');
        String id = bar < 0 ? value : value.substring(0, bar).trim();
        String name = bar < 0 ? value : value.substring(bar + 1).trim();
        return new String[]{id, name};
    }
}
