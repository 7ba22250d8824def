// Stand-in for Cloud Firestore: an in-process document store (collections of documents held as
// maps) that lives as long as the Application. Not the real client; nothing leaves the device.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static Application instanceApp;

    /** Collection path -> (document id -> fields); the TreeMap keeps Firestore's order by id. */
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();

    private FirebaseFirestore() {
    }

    /** One store per Application, so each Robolectric test starts empty. */
    public static synchronized FirebaseFirestore getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseFirestore();
            instanceApp = app;
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** Runs the function once under the store's lock, then applies its updates together. */
    public synchronized <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        try {
            Transaction transaction = new Transaction();
            TResult result = updateFunction.apply(transaction);
            Exception failure = transaction.commit();
            return failure == null ? Tasks.forResult(result) : Tasks.forException(failure);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** A copy of the stored document, or null when it does not exist. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> read(String collection, String id) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        Map<String, Object> doc = docs == null ? null : docs.get(id);
        return doc == null ? null : (Map<String, Object>) copy(doc);
    }

    /** Copies of all documents of a collection, ordered by id. */
    synchronized TreeMap<String, Map<String, Object>> readAll(String collection) {
        TreeMap<String, Map<String, Object>> all = new TreeMap<>();
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        if (docs != null) {
            for (String id : docs.keySet()) all.put(id, read(collection, id));
        }
        return all;
    }

    synchronized void write(String collection, String id, Map<String, Object> fields) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        if (docs == null) {
            docs = new TreeMap<>();
            collections.put(collection, docs);
        }
        docs.put(id, fields);
    }

    synchronized void remove(String collection, String id) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        if (docs != null) docs.remove(id);
    }

    /**
     * The stored form of a value given by the app, as Firestore keeps it: whole numbers become
     * Long, Float becomes Double, maps and lists are copied, and a FieldValue is applied to the
     * old value.
     */
    static Object toStored(Object value, Object old) {
        if (value instanceof FieldValue) return ((FieldValue) value).apply(old);
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double || value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put((String) e.getKey(), toStored(e.getValue(), null));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) list.add(toStored(o, null));
            return list;
        }
        throw new IllegalArgumentException("Unsupported field value: " + value.getClass().getName());
    }

    /** A deep copy of a stored value, so that callers' changes do not reach the store. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put((String) e.getKey(), copy(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(copy(o));
            return list;
        }
        return value;
    }

    /** Firestore equality: numbers compare by value (3 equals 3.0). */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return Objects.equals(a, b);
    }

    /** Rank of a value's type in Firestore's order: null, booleans, numbers, timestamps, strings. */
    static int typeRank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    static int compare(Object a, Object b) {
        int rank = Integer.compare(typeRank(a), typeRank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }
}
