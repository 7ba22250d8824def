// Stand-in for a Firestore query over the in-process store: equality and >= filters, one
// orderBy (documents without that field are left out, as in Firestore) and a limit. Not the
// real class.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private static final class Filter {
        final String field;
        final boolean equality; // false: greater than or equal to
        final Object value;

        Filter(String field, boolean equality, Object value) {
            this.field = field;
            this.equality = equality;
            this.value = FirebaseFirestore.toStored(value, null);
        }

        boolean matches(Map<String, Object> doc) {
            // Field names are read literally, so a dotted name does not reach a nested field as it
            // does in Firestore.
            if (!doc.containsKey(field)) return false;
            Object actual = doc.get(field);
            if (equality) return FirebaseFirestore.same(actual, value);
            return FirebaseFirestore.typeRank(actual) == FirebaseFirestore.typeRank(value)
                    && FirebaseFirestore.compare(actual, value) >= 0;
        }
    }

    final FirebaseFirestore db;
    final String collection;
    private final List<Filter> filters;
    private final String orderField;
    private final Direction direction;
    private final long limit;

    Query(FirebaseFirestore db, String collection) {
        this(db, collection, new ArrayList<>(), null, Direction.ASCENDING, -1);
    }

    private Query(FirebaseFirestore db, String collection, List<Filter> filters, String orderField,
                  Direction direction, long limit) {
        this.db = db;
        this.collection = collection;
        this.filters = filters;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
    }

    private Query withFilter(Filter filter) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(filter);
        return new Query(db, collection, more, orderField, direction, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        return withFilter(new Filter(field, true, value));
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return withFilter(new Filter(field, false, value));
    }

    /**
     * This replaces any earlier ordering, while Firestore adds each orderBy call as a further sort
     * key.
     */
    public Query orderBy(String field, Direction direction) {
        return new Query(db, collection, filters, field, direction, limit);
    }

    /**
     * Firestore rejects a limit that is not positive; in this stub 0 gives no documents and a
     * negative value means no limit.
     */
    public Query limit(long limit) {
        return new Query(db, collection, filters, orderField, direction, limit);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : db.readAll(collection).entrySet()) {
            Map<String, Object> doc = entry.getValue();
            boolean keep = orderField == null || doc.containsKey(orderField);
            for (Filter filter : filters) keep &= filter.matches(doc);
            if (keep) docs.add(new QueryDocumentSnapshot(entry.getKey(), doc));
        }
        if (orderField != null) {
            Comparator<QueryDocumentSnapshot> order = (a, b) -> {
                int byField = FirebaseFirestore.compare(a.get(orderField), b.get(orderField));
                return byField != 0 ? byField : a.getId().compareTo(b.getId());
            };
            docs.sort(direction == Direction.DESCENDING ? order.reversed() : order);
        }
        if (limit >= 0 && docs.size() > limit) docs = new ArrayList<>(docs.subList(0, (int) limit));
        return Tasks.forResult(new QuerySnapshot(docs));
    }
}
