/*
 * Stand-in for Firebase Realtime Database's Query: a location with optional ordering by a child,
 * an end bound and a limit to the last n children. Listeners added here are told on the main thread.
 */
package com.google.firebase.database;

import java.util.Objects;

public class Query {
    final String path;
    final String orderBy; // child path to order by, or null for key order
    final Object end;     // String or Double end bound, or null
    final int limit;      // limitToLast count, or 0

    Query(String path, String orderBy, Object end, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, path, end, limit);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderBy, end, limit);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, value, limit);
    }

    public Query endAt(double value) {
        return new Query(path, orderBy, value, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.register(this, listener, null);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.register(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unregister(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unregister(this, listener);
    }

    boolean sameSpec(Query q) {
        return path.equals(q.path) && Objects.equals(orderBy, q.orderBy) && Objects.equals(end, q.end) && limit == q.limit;
    }

    String key() {
        int i = path.lastIndexOf('/');
        return path.isEmpty() ? null : path.substring(i + 1);
    }
}
