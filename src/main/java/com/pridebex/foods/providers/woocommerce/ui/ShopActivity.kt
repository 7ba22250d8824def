/*
 * Hosts a WooCommerceFragment under a toolbar with an up arrow, passing it the shop type from the
 * intent that started this activity. Both back and up close the screen.
 */
package com.pridebex.foods.providers.woocommerce.ui

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.pridebex.foods.R

class ShopActivity : AppCompatActivity() {

    private lateinit var contentContainer: FrameLayout
    private lateinit var toolbar: Toolbar
    private lateinit var shopFragment: WooCommerceFragment
    private var shopType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)

        // toolbar
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // A missing or null "shopType" extra falls back to "home", so the fragment always receives
        // a non-null value. For example, an intent with no extras yields "home".
        shopType = intent.getStringExtra("shopType") ?: "home"

        val args = Bundle()
        args.putString("shopType", shopType)

        contentContainer = findViewById(R.id.contentContainer)

        // create the shop fragment
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        shopFragment = WooCommerceFragment()
        // The arguments are set before commit, so the fragment can read shopType once it is
        // attached and again when it is recreated from saved state.
        shopFragment.arguments = args
        fragmentTransaction.replace(R.id.contentContainer, shopFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()

    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
