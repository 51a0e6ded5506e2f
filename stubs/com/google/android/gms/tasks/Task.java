/*
 * Stand-in for Google Play services Tasks' Task: the result of an asynchronous operation. Listeners
 * are called on the Android main thread (posted to the main Looper), as the real one does.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    protected Task() {}

    /** Finishes the task once and delivers it to the listeners added so far. */
    protected final void finish(T result, Exception exception) {
        List<Runnable> now;
        synchronized (this) {
            if (complete) return;
            complete = true;
            this.result = result;
            this.exception = exception;
            now = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : now) post(r);
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        return whenDone(new Runnable() {
            public void run() { listener.onComplete(Task.this); }
        });
    }

    /** The listener is dropped if the activity has been destroyed by the time the task ends. */
    public Task<T> addOnCompleteListener(final Activity activity, final OnCompleteListener<T> listener) {
        return whenDone(new Runnable() {
            public void run() { if (!activity.isDestroyed()) listener.onComplete(Task.this); }
        });
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        return whenDone(new Runnable() {
            public void run() { if (exception == null) listener.onSuccess(result); }
        });
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        return whenDone(new Runnable() {
            public void run() { if (exception != null) listener.onFailure(exception); }
        });
    }

    private Task<T> whenDone(Runnable r) {
        synchronized (this) {
            if (!complete) { waiting.add(r); return this; }
        }
        post(r);
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
