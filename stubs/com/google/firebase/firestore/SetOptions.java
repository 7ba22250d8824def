// Stand-in for Firestore's SetOptions: only merge(), which makes set() keep the fields it does
// not name. Not the real class.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
