// Stand-in for AdMob's FullScreenContentCallback (ad service, plain stand-in): told when an
// interstitial is shown, dismissed or cannot be shown. Not the real class.
package com.google.android.gms.ads;

public class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
