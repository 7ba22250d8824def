/*
 * Singleton failure callback for a Play services task that returns without using the exception.
 */
package com.pridebex.foods.profile

import com.google.android.gms.tasks.OnFailureListener

object BlockedContentCollectionFailure: OnFailureListener {
    override fun onFailure(e: Exception) {
    }
}
