package com.pridebex.foods.profile

import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

/**
 * Shows the photo whose Uri comes in the "photoUri" extra.
 */
class EditPhotoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val photo = ImageView(this)
        setContentView(photo)
        Glide.with(this).load(intent.getStringExtra("photoUri")).into(photo)
    }
}
