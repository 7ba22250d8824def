/*
 * Shows an OverviewFragment under a toolbar with an up arrow. onCreate places the fragment in the
 * content container and adds it to the back stack, and both the back key and the up arrow end the
 * activity with finish.
 */
package com.pridebex.foods.tools.featuredwavers

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.pridebex.foods.R
import com.pridebex.foods.providers.overview.ui.OverviewFragment

class FeaturedWaversActivity : AppCompatActivity() {

    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var overviewFragment: OverviewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_featured_wavers)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        actionbar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        overviewFragment = OverviewFragment()
        fragmentTransaction.replace(R.id.contentContainer, overviewFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * finish runs after the default handling, so one press closes the screen even though the
     * fragment transaction was added to the back stack.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The up arrow finishes, but the returned value still comes from the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
