/*
 * Hosts SearchWaversFragment on a screen whose toolbar shows an up arrow, and places the fragment
 * once in onCreate. Both the back key and the up arrow close the whole activity.
 */
package com.pridebex.foods.tools.search

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.pridebex.foods.R

class SearchActivity: AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var searchWaversFragment: SearchWaversFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambassador)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        contentContainer = findViewById(R.id.contentContainer)

        val ft = supportFragmentManager.beginTransaction()
        searchWaversFragment = SearchWaversFragment()
        ft.replace(R.id.contentContainer, searchWaversFragment)
        ft.addToBackStack(null)
        ft.commit()
    }
    override fun onBackPressed() {
        // The superclass first pops the fragment transaction added to the back stack in onCreate;
        // finish then closes the activity instead of leaving the container empty.
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the toolbar's up arrow enabled in onCreate.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
