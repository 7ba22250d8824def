// Stand-in for AdMob's AdError (ad service, plain stand-in): why an ad could not be shown. Not
// the real class.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
