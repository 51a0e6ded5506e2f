/* Stand-in for Google Play services Tasks' Tasks: makes finished Tasks for the Firebase stand-ins. */
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {}

    public static <T> Task<T> forResult(T result) {
        Task<T> t = new Task<>();
        t.finish(result, null);
        return t;
    }

    public static <T> Task<T> forException(Exception e) {
        Task<T> t = new Task<>();
        t.finish(null, e);
        return t;
    }
}
