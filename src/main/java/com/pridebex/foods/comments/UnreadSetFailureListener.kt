/*
 * Failure listener that logs a fixed debug line, then the exception's string form, under the same
 * tag.
 */
package com.pridebex.foods.comments

import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnFailureListener

object UnreadSetFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Log.d("BUTTER", "ERROR SETTING UNREAD NOTIFICATIONS")
        Log.d("BUTTER", exception.toString())
    }

}
