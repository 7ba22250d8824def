// Stand-in for the Realtime Database's ServerValue: only the TIMESTAMP placeholder map the code
// stores. Not the real class.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public final class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
