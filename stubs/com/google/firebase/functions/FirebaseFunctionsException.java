// Stand-in for Cloud Functions' FirebaseFunctionsException: the failure of a FirebaseFunctions
// stand-in call. Not the real class.
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {
    FirebaseFunctionsException(String message) {
        super(message);
    }
}
