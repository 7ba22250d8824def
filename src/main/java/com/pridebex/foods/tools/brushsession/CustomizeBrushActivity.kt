/*
 * Has no layout of its own: it starts the gallery picker from onCreate and finishes in
 * onActivityResult, so it is on screen only around the pick.
 */
package com.pridebex.foods.tools.brushsession

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore

import androidx.appcompat.app.AppCompatActivity

import com.pridebex.foods.main.App

/**
 * Lets the member pick a brush image from the gallery and stores its Uri under App.PREF_KEY_BRUSH.
 */
class CustomizeBrushActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 3000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick returns no data, so nothing is written and any earlier brush stays.
        if (requestCode == 3000 && uri != null) {
            getSharedPreferences(App.PREF_LOCATION, MODE_PRIVATE).edit().putString(App.PREF_KEY_BRUSH, uri.toString()).apply()
        }
        // Finishes on every result, whether a Uri was stored or not.
        finish()
    }
}
