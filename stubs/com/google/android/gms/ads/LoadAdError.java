// Stand-in for AdMob's LoadAdError (ad service, plain stand-in): why an ad could not be loaded.
// Not the real class.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
