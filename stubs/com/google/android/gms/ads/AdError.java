// Stand-in for AdMob's AdError (ad service, plain stand-in): an ad could not be shown. Not the
// real class.
package com.google.android.gms.ads;

public class AdError {
}
