/*
 * Logs a debug line when adding the post to the user's wavers likes fails.
 */
package com.pridebex.foods.comments

import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnFailureListener

object LikeWriteFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Log.d("BUTTER", "FAILED ADDING ITEM LIKE")
    }

}
