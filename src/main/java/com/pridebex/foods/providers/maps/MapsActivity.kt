/*
 * Shows a MapsFragment under a toolbar with an up arrow, inflating activity_ambassador, which must
 * contain the toolbar and contentContainer ids.
 */
package com.pridebex.foods.providers.maps

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.pridebex.foods.R

class MapsActivity : AppCompatActivity() {

    private lateinit var contentContainer: FrameLayout
    private lateinit var toolbar: Toolbar
    private lateinit var mapsFragment: MapsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambassador)

        // toolbar
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

    contentContainer = findViewById(R.id.contentContainer)

    // create the maps fragment
    val fragmentTransaction = supportFragmentManager.beginTransaction()
    mapsFragment = MapsFragment()
    // replace removes any fragment already in contentContainer before adding the new one, so only
    // one MapsFragment is shown even if onCreate runs again.
    fragmentTransaction.replace(R.id.contentContainer, mapsFragment)
    fragmentTransaction.addToBackStack(null)
    fragmentTransaction.commit()
}

    override fun onBackPressed()
    {
        // super pops the fragment off the back stack, and finish then closes the activity so the
        // empty container is never left on screen.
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
