package com.pridebex.foods.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.pridebex.foods.R

/**
 * Hosts any fragment: the class comes under MainActivity.FRAGMENT_CLASS and its arguments under
 * MainActivity.FRAGMENT_DATA.
 */
class HolderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambassador)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        @Suppress("UNCHECKED_CAST")
        val fragmentClass = intent.getSerializableExtra(MainActivity.FRAGMENT_CLASS) as Class<out Fragment>
        val fragment = fragmentClass.newInstance()
        fragment.arguments = intent.getBundleExtra(MainActivity.FRAGMENT_DATA)
        supportFragmentManager.beginTransaction().replace(R.id.contentContainer, fragment).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmStatic
        fun startActivity(context: Context, fragmentClass: Class<out Fragment>, data: Bundle?) {
            val intent = Intent(context, HolderActivity::class.java)
            intent.putExtra(MainActivity.FRAGMENT_CLASS, fragmentClass)
            intent.putExtra(MainActivity.FRAGMENT_DATA, data)
            context.startActivity(intent)
        }
    }
}
