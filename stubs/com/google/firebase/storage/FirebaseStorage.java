// Stand-in for Firebase Cloud Storage: objects are files under the app's filesDir/storage/<path>.
// Not the real client; nothing leaves the device.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private static Application instanceApp;

    private final Application app;

    private FirebaseStorage(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseStorage getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseStorage(app);
            instanceApp = app;
        }
        return instance;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(app, new File(app.getFilesDir(), "storage"), "");
    }
}
