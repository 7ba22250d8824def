// Stand-in for a Firestore document in the in-process store: get, set (optionally merged),
// update (fails on a missing document, as in Firestore) and delete. Not the real class.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, db.read(collection, id)));
    }

    public Task<Void> set(Map<String, ?> data) {
        return set(data, null);
    }

    public Task<Void> set(Map<String, ?> data, SetOptions options) {
        synchronized (db) {
            Map<String, Object> old = options == null ? null : db.read(collection, id);
            Map<String, Object> doc = old == null ? new HashMap<>() : old;
            db.write(collection, id, apply(doc, data));
        }
        return Tasks.forResult(null);
    }

    /**
     * An odd count of extra arguments throws ArrayIndexOutOfBoundsException in this stub, not
     * Firestore's IllegalArgumentException.
     */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public Task<Void> update(Map<String, ?> data) {
        synchronized (db) {
            Map<String, Object> doc = db.read(collection, id);
            if (doc == null) {
                // Firestore fails here with a FirebaseFirestoreException coded NOT_FOUND; this
                // stub uses IllegalStateException.
                return Tasks.forException(new IllegalStateException(
                        "NOT_FOUND: No document to update: " + collection + "/" + id));
            }
            db.write(collection, id, apply(doc, data));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        db.remove(collection, id);
        return Tasks.forResult(null);
    }

    private static Map<String, Object> apply(Map<String, Object> doc, Map<String, ?> data) {
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            // A dotted key stays one literal field here, while Firestore treats the dots as a
            // nested path.
            doc.put(entry.getKey(), FirebaseFirestore.toStored(entry.getValue(), doc.get(entry.getKey())));
        }
        return doc;
    }
}
