package com.pridebex.foods.attachmentviewer.model

import java.io.Serializable

/**
 * A media item shown by the attachment viewer.
 */
class MediaAttachment(
    val url: String,
    mimeType: String,
    thumbnail: String?,
    val description: String
) : Serializable {
    companion object {
        const val MIME_PATTERN_IMAGE = "image/"
    }
}
