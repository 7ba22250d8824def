// Stand-in for Firebase Cloud Functions: the push server is not rebuilt. A call of the
// "sendNotification" function keeps its message (postid, token, title, body) in an outbox that
// can be read back with getOutbox(), and answers "sent". Not the real client.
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
        return new HttpsCallableReference(this, name);
    }

    /** Copies of the messages sent through "sendNotification", oldest first. */
    public synchronized List<Map<String, Object>> getOutbox() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> message : outbox) copy.add(new HashMap<>(message));
        return copy;
    }

    synchronized Task<HttpsCallableResult> call(String name, Object data) {
        if (!"sendNotification".equals(name)) {
            return Tasks.forException(new FirebaseFunctionsException("NOT_FOUND: no function named " + name));
        }
        if (!(data instanceof Map)) {
            return Tasks.forException(new FirebaseFunctionsException("INVALID_ARGUMENT: the message must be a map"));
        }
        Map<String, Object> message = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            message.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        outbox.add(message);
        return Tasks.forResult(new HttpsCallableResult("sent"));
    }
}
