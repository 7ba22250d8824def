/*
 * Opens the screen for starting a battle against one receiver, whose id and name arrive as the
 * "RECEIVER_ID" and "RECEIVER_NAME" intent extras. They are passed on unchanged as the arguments
 * of a CreateBattleFragment placed in the content container. The back button and the toolbar up
 * arrow both close the activity.
 */
package com.pridebex.foods.battle

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.pridebex.foods.R

class CreateBattleActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var createBattleFragment: CreateBattleFragment
    private lateinit var receiverId: String
    private lateinit var receiverName: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are required: the non-null assertions throw before any layout is set if
        // either one is missing.
        receiverId = intent.getStringExtra("RECEIVER_ID")!!
        receiverName = intent.getStringExtra("RECEIVER_NAME")!!
        // Reuses the same layout as BattleDetailActivity, which provides the toolbar and the
        // contentContainer.
        setContentView(R.layout.activity_ambassador)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        contentContainer = findViewById(R.id.contentContainer)
        // A recreated activity keeps the fragment that the fragment manager restored.
        if (savedInstanceState != null) return
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        createBattleFragment = CreateBattleFragment()
        val args = Bundle().apply {
            putString("RECEIVER_ID", receiverId)
            putString("RECEIVER_NAME", receiverName)
        }
        createBattleFragment.arguments = args
        fragmentTransaction.replace(R.id.contentContainer, createBattleFragment)
        fragmentTransaction.addToBackStack(null)
        // The transaction sits on the back stack, but onBackPressed finishes after super, so one
        // back press still closes the activity.
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> { // handle back arrow

                finish() // close this activity and return to previous activity (if there is any)
            }
        }
        // The home item has already finished the activity; super still receives the item and
        // decides the returned result.
        return super.onOptionsItemSelected(item)
    }
}
