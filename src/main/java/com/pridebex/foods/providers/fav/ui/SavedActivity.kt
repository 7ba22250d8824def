/*
 * Hosts a FavFragment of saved items under a toolbar with an up arrow, and can show a dialog whose
 * button opens UpgradeActivity. onCreate sets the layout first, then the action bar, then places
 * the fragment in contentContainer. The back handler and the up-arrow handler both end the
 * activity instead of leaving an empty container.
 */
package com.pridebex.foods.providers.fav.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.subscriptions.UpgradeActivity

class SavedActivity : AppCompatActivity() {

    private lateinit var contentContainer: FrameLayout
    private lateinit var toolbar: Toolbar
    private lateinit var savedFragment: FavFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved)

        // toolbar
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)

    contentContainer = findViewById(R.id.contentContainer)

        // create the saved items fragment
    val fragmentTransaction = supportFragmentManager.beginTransaction()
    savedFragment = FavFragment()
    fragmentTransaction.replace(R.id.contentContainer, savedFragment)
    // The fragment is on the back stack, so a plain back press would pop it and leave
    // contentContainer blank. onBackPressed therefore calls finish after super, which closes the
    // screen in the same press.
    fragmentTransaction.addToBackStack(null)
    fragmentTransaction.commit()

}

    fun showUpsellDialog() {
        //Inflate the dialog as custom view
        val root = findViewById<ViewGroup>(android.R.id.content)
        // Inflating against the content view with attachToRoot false gives the layout its
        // parameters without adding it there. AlertDialog.Builder then shows it as the dialog's
        // view.
        val messageBoxView =
            LayoutInflater.from(this).inflate(R.layout.upsell_dialog, root, false)

        val titleView = messageBoxView.findViewById<TextView>(R.id.tvUpsellDialogTitle)
        val messageView = messageBoxView.findViewById<TextView>(R.id.tvUpsellDialogMessage)
        messageBoxView.findViewById<Button>(R.id.btnUpgrade).setOnClickListener {
            startActivity(Intent(this, UpgradeActivity::class.java))
        }

        //setting text values
        titleView.text = "Feature Locked"
        messageView.text = "Please upgrade to at least EveryWaver Pro to view your saved items! "

        //AlertDialogBuilder
        AlertDialog.Builder(this)
            .setView(messageBoxView)
            .show()

    }


    override fun onBackPressed()
    {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // The toolbar up arrow closes this screen. The result of super is still returned, so
            // this branch does not itself mark the item as consumed.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
