/*
 * Every host screen goes through onCreate, which sets up the toolbar and puts whatever fragment()
 * returns into the content container. The companion startActivity builds the intent that the
 * default fragment() reads back. Subclasses override only fragment(), so they share the layout and
 * the up handling.
 */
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
 * Hosts a fragment below a toolbar with an up button: by default the class that comes under
 * MainActivity.FRAGMENT_CLASS, with its arguments under MainActivity.FRAGMENT_DATA; the screens that host
 * one fixed fragment override [fragment].
 */
open class HolderActivity : AppCompatActivity() {

    protected open fun fragment(): Fragment {
        @Suppress("UNCHECKED_CAST")
        val fragmentClass = intent.getSerializableExtra(MainActivity.FRAGMENT_CLASS) as Class<out Fragment>
        val fragment = fragmentClass.newInstance()
        // The arguments are null when startActivity was given null data.
        fragment.arguments = intent.getBundleExtra(MainActivity.FRAGMENT_DATA)
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambassador)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // replace runs on every onCreate, including after recreation. A fresh fragment therefore
        // takes over the container each time, in place of any restored one.
        supportFragmentManager.beginTransaction().replace(R.id.contentContainer, fragment()).commit()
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
