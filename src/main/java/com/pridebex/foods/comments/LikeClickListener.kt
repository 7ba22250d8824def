/*
 * Handles taps on the like icon. With no signed-in user it shows a non-cancelable dialog, where OK
 * starts onboarding and Not Now does nothing. With a user it marks the icon liked and disabled,
 * animates it and plays a sound. It then sends two independent Firestore array-union writes: the
 * post id into the user's wavers document and the user id into the post document. Only the first
 * write's success reaches LikeSuccessListener.
 */
package com.pridebex.foods.comments

import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

class LikeClickListener(val activity: AddCommentActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        val mAuth = FirebaseAuth.getInstance()

        if (mAuth.currentUser == null) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage("Log in or sign up to like posts and interact with other members")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton("OK", LikeAccountRequiredOkListener(this))
                .setNegativeButton("Not Now", LikeAccountNotNowListener)
            val dialog = builder.create()
            dialog.show()
        } else {
            // Icon, disabled state, animation and sound change before either write and are not
            // reverted if one fails.
            activity.ivLikePost.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_favorite_filled))
            activity.ivLikePost.setColorFilter(ContextCompat.getColor(activity, R.color.fave), PorterDuff.Mode.SRC_IN)
            activity.ivLikePost.isEnabled = false
            v.startAnimation(activity.pop)
            App.playLikeSound(activity)

            val db = FirebaseFirestore.getInstance()

            val waversRef = db.collection("wavers")
            // arrayUnion adds the id only if it is absent, so repeating a like leaves the array
            // unchanged. update fails if the wavers document does not exist.
            waversRef.document(mAuth.currentUser!!.uid).update("likes", FieldValue.arrayUnion(activity.post.id))
                .addOnSuccessListener(LikeSuccessListener(this))
                .addOnFailureListener(LikeWriteFailureListener)

            val postRef = FirebaseFirestore.getInstance().collection("post").document(activity.post.id)

            // This starts without waiting for the first write, so either write can succeed while
            // the other fails.
            postRef.update("likes_array", FieldValue.arrayUnion(mAuth.currentUser!!.uid))
                .addOnSuccessListener(LikeItemAddedListener)
                .addOnFailureListener(LikeUpdateFailureListener)
        }
    }

}
