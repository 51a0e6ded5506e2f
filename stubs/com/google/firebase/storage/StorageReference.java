/*
 * Stand-in for Firebase Storage's StorageReference: a path to a file in the local storage folder
 * (see FirebaseStorage). Uploads copy a file: Uri there; the work is done at once and the returned
 * task reports on the main thread.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String s : pathString.split("/")) {
            if (s.isEmpty()) continue;
            if (p.length() > 0) p.append('/');
            p.append(s);
        }
        return new StorageReference(p.toString());
    }

    public UploadTask putFile(Uri uri) {
        File target = new File(FirebaseStorage.folder(), path);
        try {
            if (uri == null || uri.getPath() == null || (uri.getScheme() != null && !"file".equals(uri.getScheme())))
                throw new IOException("Only file: Uris can be uploaded here: " + uri);
            target.getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(new UploadTask.TaskSnapshot(Uri.fromFile(target)), null);
        } catch (IOException e) {
            return new UploadTask(null, e);
        }
    }

    public Task<Void> delete() {
        File f = new File(FirebaseStorage.folder(), path);
        if (f.isFile() && f.delete()) return Tasks.forResult(null);
        return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
    }
}
