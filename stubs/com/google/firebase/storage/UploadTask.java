/* Stand-in for Firebase Storage's UploadTask: a finished upload whose snapshot gives the download Uri. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    public static class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }

    UploadTask(TaskSnapshot snapshot, Exception error) {
        finish(snapshot, error);
    }
}
