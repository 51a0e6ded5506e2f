/* Stand-in for Google Play services Tasks' OnFailureListener: called with the error of a Task that failed. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
