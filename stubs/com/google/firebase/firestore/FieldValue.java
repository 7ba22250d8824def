// Stand-in for Firestore's FieldValue sentinels: arrayUnion, arrayRemove and serverTimestamp,
// applied by the in-process Firestore stand-in when a document is written. Not the real class.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FieldValue {
    private enum Kind { ARRAY_UNION, ARRAY_REMOVE, SERVER_TIMESTAMP }

    private final Kind kind;
    private final List<Object> elements;

    private FieldValue(Kind kind, Object[] elements) {
        this.kind = kind;
        this.elements = Arrays.asList(elements);
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, elements);
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(Kind.ARRAY_REMOVE, elements);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(Kind.SERVER_TIMESTAMP, new Object[0]);
    }

    /** The new field value given the old one (null when absent); a non-array old value is replaced. */
    Object apply(Object old) {
        if (kind == Kind.SERVER_TIMESTAMP) return new Timestamp(new Date());
        List<Object> list = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
        for (Object element : elements) {
            Object stored = FirebaseFirestore.toStored(element, null);
            if (kind == Kind.ARRAY_REMOVE) {
                list.removeIf(item -> FirebaseFirestore.same(item, stored));
            } else {
                boolean present = false;
                for (Object item : list) present |= FirebaseFirestore.same(item, stored);
                if (!present) list.add(stored);
            }
        }
        return list;
    }
}
