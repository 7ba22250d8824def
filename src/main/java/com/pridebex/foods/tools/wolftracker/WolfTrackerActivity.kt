/*
 * Hosts one fragment under a toolbar and ties leaving the screen to a full-screen interstitial ad
 * held by AdManager. onCreate attaches a callback to an ad that is already loaded, or asks
 * AdManager to load one. The back and Up paths both call showInterstitial, which shows that ad
 * only when the stored account value is 0. The ad's dismissal callback then finishes the activity.
 */
package com.pridebex.foods.tools.wolftracker

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pridebex.foods.R
import com.pridebex.foods.admanager.AdManager
import com.pridebex.foods.main.App
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd

class WolfTrackerActivity: AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var wolfTrackerFragment: WolfTrackerFragment
    private var mInterstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambassador)

        //when this activity is opened hook up the loaded ad or load a new one
        val wolfTrackerAd = AdManager.getWolfTrackerAd()
        // The callback is set on the ad object AdManager returns now, so it only takes effect if
        // showInterstitial later gets that same object back.
        if(wolfTrackerAd != null) {
            wolfTrackerAd.fullScreenContentCallback = object: FullScreenContentCallback() {
                // Finishing on dismissal is what closes the screen after the ad, since
                // showInterstitial does not call finish when it shows an ad.
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    finish()
                }

                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                    //reload the ad
                    AdManager.refreshWolfTrackerAd(applicationContext)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {}
            }
        }
        else {
            //load the wolf tracker ad
            AdManager.refreshWolfTrackerAd(applicationContext)
        }



        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        contentContainer = findViewById(R.id.contentContainer)
        val transaction = supportFragmentManager.beginTransaction()
        wolfTrackerFragment = WolfTrackerFragment()
        transaction.replace(R.id.contentContainer, wolfTrackerFragment)
        // Adding to the back stack means the first back press pops this fragment instead of
        // leaving the activity straight away.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super runs first, so the normal back handling happens before the ad is requested.
        showInterstitial()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> { // Respond to the action bar's Up/Home button
                showInterstitial()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun showInterstitial() {
        val sharedPreferences = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        // A missing key reads as 0, so a user with no stored value is treated the same as a value
        // of 0 and is shown the ad.
        val accountValue = sharedPreferences?.getInt(App.PREF_KEY_ACCOUNT_VALUE, 0)
        accountValue?.let {
            if(it == 0) {
                val wolfTrackerAd = AdManager.getWolfTrackerAd()

                // run yields null only when there is no ad, and then finish closes the screen
                // directly; with a nonzero account value neither branch runs.
                wolfTrackerAd?.run {
                    show(this@WolfTrackerActivity)
                }?: finish()
            }
        }

    }

}
