/*
 * Handles a tap on the rate icon. With no signed-in Firebase user it shows a non-cancelable
 * account-required dialog that names the post's author. Its OK button opens onboarding and Not Now
 * does nothing. Otherwise it passes the post and the rate icon to the activity's ratePost.
 */
package com.pridebex.foods.comments

import android.view.View
import androidx.appcompat.app.AlertDialog

import com.google.firebase.auth.FirebaseAuth

class PostDetailRateClickListener(val activity: AddCommentActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        val mAuth = FirebaseAuth.getInstance()

        if (mAuth.currentUser == null) {
            val builder = AlertDialog.Builder(activity)
            // Without the cancelable flag, back or an outside tap could not close it.
            builder.setMessage("Log in or sign up to rate ${activity.post.userName}'s plate")
                    .setTitle("Account Required")
                    .setCancelable(false)
                    .setPositiveButton("OK", AccountRequiredOkListener(this))
                    .setNegativeButton("Not Now", AccountRequiredNotNowListener)
            val dialog = builder.create()
            dialog.show()
        } else {
            activity.ratePost(activity.post, activity.ivRatePost)
        }
    }

}
