/*
 * Logs a debug line when adding the user to the post's likes_array fails.
 */
package com.pridebex.foods.comments

import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnFailureListener

object LikeUpdateFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Log.d("BUTTER", "FAILED ADDING ITEM LIKE")
    }

}
