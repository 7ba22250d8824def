// Stand-in for Firebase Cloud Functions: the push server is not rebuilt. A call (the code calls
// only "sendNotification") keeps its message (postid, token, title, body) in an outbox that can
// be read back with getOutbox(), and answers "sent". Not the real client.
package com.google.firebase.functions;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFunctions {
    private static FirebaseFunctions instance;
    private static Application instanceApp;

    private final List<Map<String, Object>> outbox = new ArrayList<>();

    private FirebaseFunctions() {
    }

    /** One per Application, so each Robolectric test starts with an empty outbox. */
    public static synchronized FirebaseFunctions getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseFunctions();
            instanceApp = app;
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this);
    }

    /** The messages sent, oldest first. */
    public synchronized List<Map<String, Object>> getOutbox() {
        return new ArrayList<>(outbox);
    }

    @SuppressWarnings("unchecked")
    synchronized Task<HttpsCallableResult> call(Object data) {
        outbox.add(new HashMap<>((Map<String, Object>) data));
        return Tasks.forResult(new HttpsCallableResult("sent"));
    }
}
