// Stand-in for a Cloud Storage reference: a path below the FirebaseStorage stand-in's folder;
// putFile copies the bytes there and getDownloadUrl gives the stored file's Uri. Not the real
// class.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final Context context;
    private final File root;
    private final String path;

    StorageReference(Context context, File root, String path) {
        this.context = context;
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(context, root, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Copies the Uri's bytes to this path (replacing what was there); a failed read or write fails the task. */
    public UploadTask putFile(Uri uri) {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new FileNotFoundException("Cannot open " + uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            return new UploadTask(Tasks.forException(e));
        }
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(this))));
    }

    /** The stored file's Uri; fails when nothing is stored at this path. */
    public Task<Uri> getDownloadUrl() {
        File file = new File(root, path);
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
