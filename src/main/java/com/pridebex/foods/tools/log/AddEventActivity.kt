/*
 * Picks one event-entry fragment from the EVENT_TYPE extra and shows it under a toolbar whose
 * title matches the event. Each of the five known types maps to its own dialog fragment class and
 * title. Any other value, or no extras at all, leaves the fragment unset, and the activity
 * finishes before any transaction is committed. Back and the up arrow both finish.
 */
package com.pridebex.foods.tools.log

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.pridebex.foods.R

class AddEventActivity : AppCompatActivity() {

    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var addEventFragment: Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_event)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        actionbar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)
        // The transaction is begun before the type is known; if the activity finishes below, it is
        // never committed.
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val bundle = intent.getExtras()
        if(bundle != null) {
            // getString gives null for a missing key, and toString turns that into the text
            // "null", which falls to the else branch.
            when(bundle.getString("EVENT_TYPE").toString()) {
                "brush_session" -> {
                    addEventFragment = AddBrushSessionDialogFragment()
                    supportActionBar?.title = "Add New Brush Session"
                }
                "wolf"-> {
                    addEventFragment = AddWolfDialogFragment()
                    supportActionBar?.title = "What are you eating?"
                }
                "rag"-> {
                    addEventFragment = AddDuragDialogFragment()
                    supportActionBar?.title = "Add New Rag"
                }
                "wash"-> {
                    addEventFragment = AddWashDialogFragment()
                    supportActionBar?.title = "Add New Wash"
                }
                "haircut"-> {
                    addEventFragment = AddHaircutDialogFragment()
                    supportActionBar?.title = "Add New Haircut"
                }
                else -> {

                }
            }
        }
        // Without a known event type there is no screen to show, so the activity closes.
        if (!::addEventFragment.isInitialized) {
            finish()
            return
        }
        fragmentTransaction.replace(R.id.contentContainer, addEventFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The up arrow finishes, while the returned value still comes from the superclass.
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
