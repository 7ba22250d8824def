/*
 * Failure listener that logs a fixed debug line under the BUTTER RATE tag. The exception is
 * ignored.
 */
package com.pridebex.foods.comments

import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnFailureListener

object SubmitRatingFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Log.d("BUTTER RATE", "FAILED ADDING ITEM LIKE")
    }

}
