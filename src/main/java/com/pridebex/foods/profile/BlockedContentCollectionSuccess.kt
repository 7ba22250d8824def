/*
 * Singleton success callback for a Void task that returns without any action.
 */
package com.pridebex.foods.profile

import com.google.android.gms.tasks.OnSuccessListener

object BlockedContentCollectionSuccess: OnSuccessListener<Void> {
    override fun onSuccess(aVoid: Void?) {
    }
}
