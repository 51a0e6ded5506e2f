/* Stand-in for Firebase Realtime Database's Transaction: an atomic read-modify-write of one location. */
package com.google.firebase.database;

public class Transaction {
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }

    private Transaction() {}

    public static Result success(MutableData data) {
        return new Result(true, data);
    }
}
