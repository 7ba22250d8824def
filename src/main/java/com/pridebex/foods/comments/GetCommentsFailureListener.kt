/*
 * Failure listener that swallows the exception, with no log or UI change.
 */
package com.pridebex.foods.comments

import com.google.android.gms.tasks.OnFailureListener

object GetCommentsFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
    }
}
