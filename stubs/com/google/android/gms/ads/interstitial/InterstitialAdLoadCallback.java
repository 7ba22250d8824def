// Stand-in for AdMob's InterstitialAdLoadCallback (ad service, plain stand-in): told on the main
// thread whether InterstitialAd.load gave an ad. Not the real class.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
