/*
 * Shows the details of one battle in a BattleDetailFragment and loads an interstitial ad in the
 * background. The Battle comes from the "BATTLE" intent extra and is passed to the fragment under
 * the same key. The toolbar's up arrow goes through showInterstitial. There, the stored account
 * value and whether an ad has loaded decide whether the activity shows the ad or just finishes.
 * Finishing after the ad happens in the ad's dismiss and fail callbacks.
 */
package com.pridebex.foods.battle

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Battle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class BattleDetailActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var battleDetailFragment: BattleDetailFragment
    private lateinit var battle: Battle
    /**
     * Null until the ad loads, and set back to null once it has been shown or fails to show, so
     * the same ad is never shown twice.
     */
    var mInterstitialAd: InterstitialAd? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This layout supplies the toolbar and contentContainer views that are looked up below.
        setContentView(R.layout.activity_ambassador)
        // Callers must put a Battle under "BATTLE"; the cast throws if the extra is absent or of
        // another type.
        battle = intent.getSerializableExtra("BATTLE") as Battle

        val adRequest = AdRequest.Builder().build()
        // Loading is asynchronous. If it fails or has not finished, mInterstitialAd stays null,
        // and the up arrow then finishes at once.
        InterstitialAd.load(this,resources.getString(R.string.battles_interstitial_id), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
            }

            override fun onAdLoaded(myAd: InterstitialAd) {
                mInterstitialAd = myAd
                mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Closing the ad ends the activity, so the ad sits between the up arrow
                        // and the previous screen.
                        finish()
                    }

                    // An ad that cannot be shown is dropped and the activity finishes, as if closed.
                    override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                        mInterstitialAd = null
                        finish()
                    }

                    override fun onAdShowedFullScreenContent() {
                        mInterstitialAd = null
                    }
                }
            }
        })
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        contentContainer = findViewById(R.id.contentContainer)
        // A recreated activity keeps the fragment that the fragment manager restored.
        if (savedInstanceState != null) return
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        battleDetailFragment = BattleDetailFragment()
        val args = Bundle().apply {
            putSerializable("BATTLE", battle)
        }
        battleDetailFragment.arguments = args
        fragmentTransaction.replace(R.id.contentContainer, battleDetailFragment)
        // Because onBackPressed finishes right after super, one back press closes the activity
        // rather than first leaving an empty container.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> { // handle back arrow
                // The up arrow does not finish here; showInterstitial either finishes or leaves it
                // to the ad callbacks.
                showInterstitial()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun showInterstitial() {
        // When the account value is 0, show the ad if it's loaded; otherwise, or for any other value, close.
        val prefs = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        // A missing key reads as 0, so an account with no stored value is treated like value 0.
        val value = prefs?.getInt(App.PREF_KEY_ACCOUNT_VALUE, 0)
        if (value != null) {
            if(value==0) {
                if (mInterstitialAd != null) {
                    mInterstitialAd?.show(this)
                } else {
                    finish()
                }
            } else {
                finish()
            }
        }
    }
}
