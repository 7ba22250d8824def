// Stand-in for com.google.firebase.Timestamp: a point in time (millisecond precision), as the
// Firestore stand-in stores it for FieldValue.serverTimestamp(). Not the real class.
package com.google.firebase;

import java.util.Date;

public final class Timestamp implements Comparable<Timestamp> {
    private final long millis;

    public Timestamp(Date date) {
        millis = date.getTime();
    }

    public Date toDate() {
        return new Date(millis);
    }

    @Override
    public int compareTo(Timestamp other) {
        return Long.compare(millis, other.millis);
    }
}
