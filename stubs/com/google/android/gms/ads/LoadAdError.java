// Stand-in for AdMob's LoadAdError (ad service, plain stand-in): an ad could not be loaded. Not
// the real class.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
