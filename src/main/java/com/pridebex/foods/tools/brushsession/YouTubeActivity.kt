/*
 * Hosts a YouTube playlist screen with a back arrow and shows an interstitial ad on the way out.
 * onCreate starts loading the ad, reads the required playlist and title extras, and puts a
 * YoutubeFragment holding that playlist into the content container. Back and the toolbar's up
 * arrow both go through showInterstitial, which either shows the loaded ad, whose callback then
 * finishes the activity, or finishes at once. The ad reaches mInterstitialAd only after the
 * asynchronous load succeeds, so leaving before then just closes the screen.
 */
package com.pridebex.foods.tools.brushsession

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.providers.youtube.ui.YoutubeFragment
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class YouTubeActivity : AppCompatActivity() {

    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var youtubeFragment: YoutubeFragment
    private var playlist: String = ""
    private var title: String = ""
    /**
     * Null until the load callback fills it, and null again once the ad has been shown, so
     * showInterstitial can only display a ready ad that has not yet been shown.
     */
    private var mInterstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        var actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        actionbar?.setDisplayShowHomeEnabled(true)

        val adUnitId = getResources().getString(R.string.videos_interstitial_id)
        val request = AdRequest.Builder().build()
        InterstitialAd.load(this, adUnitId, request,
        object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(myAd: InterstitialAd) {
                mInterstitialAd = myAd
                // Leaving waits for the ad: the screen closes once the ad is dismissed or fails to
                // show, and the shown ad is dropped so it is not shown twice.
                mInterstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        finish()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        finish()
                    }

                    override fun onAdShowedFullScreenContent() {
                        mInterstitialAd = null
                    }
                })
            }

            // A failed load leaves mInterstitialAd null, so leaving the screen finishes without an
            // ad.
            override fun onAdFailedToLoad(adError: LoadAdError) {
            }
        })

        // Both extras must be present; a missing one makes the !! throw and onCreate fails.
        playlist = intent.getStringExtra("playlist")!!
        title = intent.getStringExtra("title")!!
        toolbar.title = title

        contentContainer = findViewById(R.id.contentContainer)
        var fragmentTransaction = supportFragmentManager.beginTransaction()
        youtubeFragment = YoutubeFragment()
        val args = Bundle()
        args.putString("playlist", playlist)
        youtubeFragment.arguments = args
        fragmentTransaction.replace(R.id.contentContainer, youtubeFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()

    }

    /**
     * The default back handling runs first, then showInterstitial either shows the ad or finishes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        showInterstitial()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                showInterstitial()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the ad only when the stored account value is 0 and an ad has loaded; the ad's dismiss
     * or failure callback then calls finish. Every other case finishes here, so an account value
     * of 1 finishes even when an ad is ready.
     */
    fun showInterstitial() {
        val settings = getSharedPreferences(App.PREF_LOCATION, 0)
        val accountType = settings.getInt(App.PREF_KEY_ACCOUNT_VALUE, 0)
        if (accountType == 0) {
            if (mInterstitialAd != null) {
                mInterstitialAd!!.show(this)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }
}
