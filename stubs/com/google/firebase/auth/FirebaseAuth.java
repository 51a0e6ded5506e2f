/*
 * Stand-in for Firebase Auth: an in-process sign-in. A custom token is accepted when it is not
 * empty, and the signed-in user's uid is the token itself (the backend stand-in issues the user id
 * as the token). Auth state listeners are called on the main thread when added and on every
 * sign-in or sign-out, as the real one does.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty())
            return Tasks.forException(new IllegalArgumentException("The custom token is empty"));
        final FirebaseUser user = new FirebaseUser(token);
        currentUser = user;
        notifyAllListeners();
        return Tasks.<AuthResult>forResult(new AuthResult() {
            public FirebaseUser getUser() { return user; }
        });
    }

    public void signOut() {
        currentUser = null;
        notifyAllListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (listeners) { listeners.add(listener); }
        notifyLater(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        synchronized (listeners) { listeners.remove(listener); }
    }

    private void notifyAllListeners() {
        synchronized (listeners) {
            for (AuthStateListener l : listeners) notifyLater(l);
        }
    }

    private void notifyLater(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                boolean still;
                synchronized (listeners) { still = listeners.contains(listener); }
                if (still) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
