// Stand-in for Firestore's QueryDocumentSnapshot: a DocumentSnapshot of a document a query
// found (so it always exists). Not the real class.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        super(id, data);
    }
}
