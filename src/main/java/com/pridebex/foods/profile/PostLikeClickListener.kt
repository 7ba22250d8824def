/*
 * Like handler for a post row. A signed-in user gets instant feedback: the icon is filled, tinted
 * and disabled, and an animation and a sound play. Then two separate Firestore array-union updates
 * run, one adding the post id to the user's likes and one adding the user id to the post's
 * likes_array. The updates are not batched, so one can succeed while the other fails. Because they
 * use array union, repeating a like adds no duplicate entry. Signed-out users get an account
 * prompt instead.
 */
package com.pridebex.foods.profile

import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Post
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Handles taps on the like icon.
 */
class PostLikeClickListener(
    val adapter: PostsAdapter,
    private val holder: PostsViewHolder,
    val position: Int,
    val post: Post
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (FirebaseAuth.getInstance().currentUser != null) {

            // Optimistic update: the liked look is shown before either write completes.
            holder.ivLikePost.setImageDrawable(
                ContextCompat.getDrawable(
                    adapter.context,
                    R.drawable.ic_action_favorite_filled
                )
            )
            holder.ivLikePost.setColorFilter(
                ContextCompat.getColor(adapter.context, R.color.fave),
                PorterDuff.Mode.SRC_IN
            )
            // Disabling the icon blocks a second tap while the writes are pending, and nothing in
            // this method turns it back on.
            holder.ivLikePost.isEnabled = false
            v?.startAnimation(adapter.pop)
            App.playLikeSound(adapter.context)
            //add post to list of liked posts
            FirebaseFirestore.getInstance().collection("wavers")
                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                .update("likes", FieldValue.arrayUnion(post.id))
                .addOnSuccessListener(LikeSuccessListener(this))
                .addOnFailureListener(LikeFailureListener)
            //add user id to list of likers
            FirebaseFirestore.getInstance().collection("post").document(post.id)
                .update("likes_array", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser!!.uid))
                .addOnSuccessListener(LikeArraySuccessListener(this))
                .addOnFailureListener(LikeArrayFailureListener)
        } else {
            // The same non-cancelable account prompt as the more-options menu, but with its own
            // button listeners.
            val builder = AlertDialog.Builder(adapter.context)
            builder.setMessage("Log in or sign up to like posts and interact with other members")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton("OK", LikePromptOkListener(this))
                .setNegativeButton("Not Now", LikePromptCancelListener)
            val alert = builder.create()
            alert.show()
        }
    }
}
