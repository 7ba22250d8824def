// Stand-in for a Firestore transaction in the in-process store: get reads a document, update is
// held until the function returns and then applied with the others, all under the store's lock;
// an update of a missing document fails the whole transaction with NOT_FOUND. Not the real class.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction);
    }

    private final List<DocumentReference> refs = new ArrayList<>();
    private final List<Object[]> updates = new ArrayList<>();

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference documentRef) {
        return documentRef.get().getResult();
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        refs.add(documentRef);
        updates.add(new Object[] {field, value, moreFieldsAndValues});
        return this;
    }

    /** Applies the held updates, or none when one of their documents is missing. */
    Exception commit() {
        for (DocumentReference ref : refs) {
            if (!get(ref).exists()) {
                return new IllegalStateException("NOT_FOUND: No document to update: " + ref.getId());
            }
        }
        for (int i = 0; i < refs.size(); i++) {
            Object[] u = updates.get(i);
            refs.get(i).update((String) u[0], u[1], (Object[]) u[2]);
        }
        return null;
    }
}
