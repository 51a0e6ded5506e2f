/* Stand-in for Google Play services Tasks' OnCompleteListener: called once a Task has finished. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
