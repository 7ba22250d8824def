/*
 * Reacts to interstitial full-screen events: dismissing the ad finishes the comment activity. A
 * failure to show, or the ad showing, leaves the activity open.
 */
package com.pridebex.foods.comments

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class AdDismissCallback(private val parent: InterstitialLoadCallback) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        //ad dismissed
        parent.activity.finish()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        //ad failed to show
    }

    override fun onAdShowedFullScreenContent() {}

}
