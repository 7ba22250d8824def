/*
 * Success listener that only logs a fixed debug line; the Void result goes unused.
 */
package com.pridebex.foods.comments

import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnSuccessListener

object UnreadSetSuccessListener : OnSuccessListener<Void> {

    override fun onSuccess(result: Void?) {
        Log.d("BUTTER", "NOTIFICATIONS UPDATED SET TO READ")
    }

}
