/*
 * Once the task succeeds, calls onReadyToRefresh on MainActivity's shared homeRefreshListener.
 */
package com.pridebex.foods.profile

import com.pridebex.foods.main.MainActivity
import com.google.android.gms.tasks.OnSuccessListener

object DeletePostSuccess: OnSuccessListener<Void> {
    override fun onSuccess(aVoid: Void?) {
        MainActivity.homeRefreshListener.onReadyToRefresh()
    }
}
