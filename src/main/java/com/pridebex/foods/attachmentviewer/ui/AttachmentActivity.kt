/*
 * Shows a vertical list of images. startActivity puts the attachment list into the intent as a
 * serializable extra. onCreate reads that list back and, for each attachment in order, adds an
 * image view and then its description text to the linear layout. Images load asynchronously
 * through Glide, so rows can appear before their pictures.
 */
package com.pridebex.foods.attachmentviewer.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.attachmentviewer.model.MediaAttachment

/**
 * Shows each attached image full width, with its description below it.
 */
class AttachmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachment)
        val llAttachments: LinearLayout = findViewById(R.id.llAttachments)
        @Suppress("UNCHECKED_CAST")
        val attachments = intent.getSerializableExtra(EXTRA_ATTACHMENTS) as ArrayList<MediaAttachment>
        for (attachment in attachments) {
            val image = ImageView(this)
            // With adjustViewBounds, the wrap-content height follows the image's aspect ratio at
            // full width.
            image.adjustViewBounds = true
            llAttachments.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            Glide.with(this).load(attachment.url).into(image)
            val description = TextView(this)
            description.text = attachment.description
            llAttachments.addView(description)
        }
    }

    companion object {
        private const val EXTRA_ATTACHMENTS = "attachments"

        @JvmStatic
        fun startActivity(context: Context, attachments: ArrayList<MediaAttachment>) {
            val intent = Intent(context, AttachmentActivity::class.java)
            intent.putExtra(EXTRA_ATTACHMENTS, attachments)
            context.startActivity(intent)
        }
    }
}
