/*
 * Failure callback that logs a fixed message under BUTTER and does not log the exception.
 */
package com.pridebex.foods.profile

import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnFailureListener

object LikeArrayFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {

        Log.d("BUTTER", "FAILED ADDING ITEM LIKE")
    }
}
