/*
 * Success callback for a void task that only logs a fixed debug message.
 */
package com.pridebex.foods.profile

import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnSuccessListener

object RatingSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        Log.d("BUTTER RATE", "ITEM ADDED")
    }
}
