/*
 * Signed-in users get the post's more-options menu. Anyone else gets a non-cancelable prompt whose
 * OK starts onboarding and whose Not Now does nothing.
 */
package com.pridebex.foods.profile

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth

class MoreOptionsClickListener(val adapter: PostsAdapter, private val position: Int) :
    View.OnClickListener {
    /**
     * The position is fixed when the listener is built.
     */
    override fun onClick(v: View?) {
        if (FirebaseAuth.getInstance().currentUser != null) {
            // The post is looked up at click time by the position fixed at construction, which
            // must still be in range.
            adapter.showMoreOptions(adapter.items[position])
        } else {
            val builder = AlertDialog.Builder(adapter.context)
            builder.setMessage("Log in or sign up to like posts and interact with other members")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton("OK", OpenOnboardingListener(this))
                .setNegativeButton("Not Now", LoginPromptNotNowListener)
            val alert = builder.create()
            alert.show()
        }
    }

}
