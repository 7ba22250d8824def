/*
 * Failure listener whose empty body discards the exception it receives.
 */
package com.pridebex.foods.comments

import com.google.android.gms.tasks.OnFailureListener

object GetStatsFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
    }
}
