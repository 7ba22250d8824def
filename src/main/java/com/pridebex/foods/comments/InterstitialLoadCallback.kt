/*
 * Stores a loaded interstitial on the comment activity and attaches AdDismissCallback, so closing
 * the ad finishes that activity. A load failure sets the stored ad to null, so no stale ad
 * remains.
 */
package com.pridebex.foods.comments

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialLoadCallback(val activity: AddCommentActivity) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        //ad loaded
        activity.interstitial = interstitialAd

        activity.interstitial?.fullScreenContentCallback = AdDismissCallback(this)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        //ad failed to load
        activity.interstitial = null
    }
}
