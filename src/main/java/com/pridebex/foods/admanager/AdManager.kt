/*
 * Keeps one interstitial ad in a process-wide slot. refreshWolfTrackerAd starts a load, and its
 * callback replaces the slot. getWolfTrackerAd therefore returns null until a load succeeds, and
 * null again after any later load fails.
 */
package com.pridebex.foods.admanager

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Holds the interstitial ad of the wolf tracker screen, loaded ahead of showing it.
 */
object AdManager {
    private const val WOLF_TRACKER_AD_UNIT_ID = "placeholder-wolf-tracker-interstitial"
    /**
     * Written only from the load callbacks, so it holds the outcome of the most recently finished
     * load.
     */
    private var wolfTrackerAd: InterstitialAd? = null

    @JvmStatic
    fun getWolfTrackerAd(): InterstitialAd? = wolfTrackerAd

    @JvmStatic
    fun refreshWolfTrackerAd(context: Context) {
        InterstitialAd.load(context, WOLF_TRACKER_AD_UNIT_ID, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    wolfTrackerAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    wolfTrackerAd = null
                }
            })
    }
}
