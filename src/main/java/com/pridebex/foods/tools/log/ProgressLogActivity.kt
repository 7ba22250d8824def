package com.pridebex.foods.tools.log

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Hosts LogFragment for the user id passed in the "userid" extra, and may show an interstitial ad
 * when the user leaves by back or Up.
 */
class ProgressLogActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout
    private var mInterstitialAd: InterstitialAd? = null
    var userid = ""

    private lateinit var logFragment: LogFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_progress_log)
        var adRequest = AdRequest.Builder().build()

        // The ad loads asynchronously. Until onAdLoaded runs, mInterstitialAd stays null and
        // showInterstitial finishes at once.
        InterstitialAd.load(this,resources.getString(R.string.progress_log_interstitial_id), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {

            }

            override fun onAdLoaded(myAd: InterstitialAd) {
                mInterstitialAd = myAd

                mInterstitialAd?.setFullScreenContentCallback(object: FullScreenContentCallback(){
                    // Leaving waits for the ad, so the activity closes only once the ad is
                    // dismissed or fails to show.
                    override fun onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.

                        finish()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when fullscreen content failed to show.
                        finish()
                    }

                    // Clearing the reference keeps the same ad from being shown twice.
                    override fun onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null

                    }
                })
            }
        })

        toolbar = findViewById(R.id.toolbar)


        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)
        val fragmentTransaction = supportFragmentManager.beginTransaction()




        // The "userid" extra is required. If it is absent, this throws NullPointerException.
        userid = intent.getStringExtra("userid")!!

        logFragment = LogFragment()

        val bundle = Bundle()

        bundle.putString("userid", userid)

        logFragment.arguments = bundle
        fragmentTransaction.replace(R.id.contentContainer, logFragment)
        // The fragment sits on the back stack, so the first back press pops it before the activity
        // itself closes.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()


    }

    override fun onBackPressed() {
        super.onBackPressed()

        showInterstitial()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.getItemId()) {
            android.R.id.home -> {

                // Up takes the same exit path as back.
                showInterstitial()


            }



        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the loaded ad only when the stored account value is 0, and a missing key counts as 0;
     * the ad's callback then finishes. Otherwise it finishes at once, also with any other value,
     * such as the 2 written by AddProductsFragment.updateAccount.
     */
    fun showInterstitial(){

        val prefs: SharedPreferences? = this.getSharedPreferences(
            App.PREF_LOCATION,
            MODE_PRIVATE
        )
        if (prefs?.getInt(App.PREF_KEY_ACCOUNT_VALUE, 0) == 0) {
            if(mInterstitialAd != null) {
                mInterstitialAd?.show(this)
            }else{
                finish()
            }
        } else {
            finish()
        }
    }

}
