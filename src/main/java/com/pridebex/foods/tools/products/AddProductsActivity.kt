/*
 * Hosts AddProductsFragment on a screen whose toolbar serves as the action bar with an up arrow.
 * onCreate inflates the layout, then places the fragment in contentContainer through a transaction
 * added to the back stack. Both the back key and the up arrow end in finish().
 */
package com.pridebex.foods.tools.products

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pridebex.foods.R

class AddProductsActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout


    private lateinit var addProductsFragment: AddProductsFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambassador)



        toolbar = findViewById(R.id.toolbar)


        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)
        val fragmentTransaction = supportFragmentManager.beginTransaction()


        addProductsFragment = AddProductsFragment()



        fragmentTransaction.replace(R.id.contentContainer, addProductsFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()


    }

    /**
     * super.onBackPressed() first pops the fragment transaction added in onCreate. Without the
     * finish() that follows, the activity would stay open with an empty container.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        finish()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.getItemId()) {
            android.R.id.home -> {

                finish()


            }



        }

        return super.onOptionsItemSelected(item)
    }



}
