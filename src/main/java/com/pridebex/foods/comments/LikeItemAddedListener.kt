/*
 * Logs a debug line when the post's likes_array update succeeds.
 */
package com.pridebex.foods.comments

import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnSuccessListener

object LikeItemAddedListener : OnSuccessListener<Void> {

    override fun onSuccess(result: Void?) {
        Log.d("BUTTER", "ITEM ADDED")
    }

}
