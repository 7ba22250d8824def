// Stand-in for Cloud Functions' HttpsCallableReference: a function of the FirebaseFunctions
// stand-in. Not the real class.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

public class HttpsCallableReference {
    private final FirebaseFunctions functions;

    HttpsCallableReference(FirebaseFunctions functions) {
        this.functions = functions;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return functions.call(data);
    }
}
