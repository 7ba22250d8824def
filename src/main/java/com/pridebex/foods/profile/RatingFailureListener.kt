/*
 * Failure callback that logs a fixed debug message, and the exception itself is not logged.
 */
package com.pridebex.foods.profile

import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnFailureListener

object RatingFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.d("BUTTER RATE", "FAILED ADDING ITEM LIKE")
    }
}
