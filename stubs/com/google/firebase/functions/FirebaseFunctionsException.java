// Stand-in for Cloud Functions' FirebaseFunctionsException: the type the code checks a failed
// call against; the FirebaseFunctions stand-in's calls do not fail. Not the real class.
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {
}
