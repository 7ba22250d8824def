/*
 * Opens one journal entry, using the EVENT_ID extra as the document id, and reads it once from
 * Firestore. The detail views are filled only when the read succeeds. If the read fails, the views
 * stay as the layout defines them. The up button closes the screen.
 */
package com.pridebex.foods

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.firebase.firestore.FirebaseFirestore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows one journal entry, read from events/{EVENT_ID}: type, description, date, time of day and
 * the photo when there is one.
 */
class ProgressDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_progress_detail)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Journal Entry"

        // The !! makes a launch without EVENT_ID throw here, before any read starts. Each field is
        // read by name, so a missing one yields null. A null type shows as blank, and a null
        // description or time of day leaves its view empty.
        FirebaseFirestore.getInstance().collection("events").document(intent.getStringExtra("EVENT_ID")!!).get()
            .addOnSuccessListener { doc ->
                val type = doc.getString("type") ?: ""
                // Only the first character is upper-cased, so "meal" shows as "Meal" and the rest
                // keeps its case.
                findViewById<TextView>(R.id.tvEventType).text = type.replaceFirstChar { it.uppercase() }
                findViewById<TextView>(R.id.tvEventDescription).text = doc.getString("description")
                val date = doc.getLong("date")
                // A missing date shows a fixed text instead. Otherwise the epoch milliseconds are
                // formatted in the device locale as full month name, two-digit day and four-digit
                // year.
                findViewById<TextView>(R.id.tvEventDate).text =
                    if (date == null) "Date Unavailable" else SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(Date(date))
                findViewById<TextView>(R.id.tvEventTimeOfDay).text = doc.getString("timeofday")
                val imageUrl = doc.getString("imageurl")
                // The photo view keeps its layout visibility unless the entry has a non-empty
                // image URL. In that case it is made visible and Glide loads the URL into it.
                if (!imageUrl.isNullOrEmpty()) {
                    val ivEventPhoto = findViewById<ImageView>(R.id.ivEventPhoto)
                    ivEventPhoto.visibility = View.VISIBLE
                    Glide.with(this).load(imageUrl).into(ivEventPhoto)
                }
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
