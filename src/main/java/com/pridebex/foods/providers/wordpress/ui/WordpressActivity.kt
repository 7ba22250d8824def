/*
 * Shows a WordpressFragment in contentContainer below a toolbar whose up arrow, like the back
 * button, finishes the activity.
 */
package com.pridebex.foods.providers.wordpress.ui

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.pridebex.foods.R

class WordpressActivity : AppCompatActivity() {

    private lateinit var contentContainer: FrameLayout
    private lateinit var toolbar: Toolbar
    private lateinit var wordpressFragment: WordpressFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wordpress)

        // toolbar
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

    contentContainer = findViewById(R.id.contentContainer)

        // create the fragment
    val fragmentTransaction = supportFragmentManager.beginTransaction()
    wordpressFragment = WordpressFragment()
    fragmentTransaction.replace(R.id.contentContainer, wordpressFragment)
    // Because the transaction is on the back stack, a back press alone would pop the fragment and
    // leave an empty screen. onBackPressed follows super with finish to prevent that.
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

            // finish closes the screen on the up arrow. super still runs, and its result is
            // returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
