package com.pridebex.foods.comments

import com.pridebex.foods.main.App
import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnSuccessListener

class LikeSuccessListener(private val parent: LikeClickListener) : OnSuccessListener<Void> {

    /**
     * Runs only after the user-document write succeeds; the post-side update does not gate the
     * notification.
     */
    override fun onSuccess(result: Void?) {
        Log.d("BUTTER", "ITEM ADDED")
        // Marks the post as liked for this session, as submitRating does with App.ratings.
        App.likes.add(parent.activity.post.id)
        parent.activity.addLikeNotification(parent.activity.post)
    }

}
