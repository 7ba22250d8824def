// Stand-in for Cloud Functions' HttpsCallableResult: the answer of a FirebaseFunctions stand-in
// call. Not the real class.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
