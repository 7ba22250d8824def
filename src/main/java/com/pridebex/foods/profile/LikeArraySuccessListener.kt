/*
 * After a like write succeeds, adds one to the like count of the listener's post and passes the
 * post to its adapter's sendNotification.
 */
package com.pridebex.foods.profile

import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnSuccessListener

class LikeArraySuccessListener(private val listener: PostLikeClickListener) : OnSuccessListener<Void> {
    override fun onSuccess(aVoid: Void?) {
        // Write was successful!
        Log.d("BUTTER", "ITEM ADDED")
        listener.post.likes++
        listener.adapter.sendNotification(listener.post)
    }
}
