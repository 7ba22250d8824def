/*
 * Handles a click on a post's profile control. Signed-in users get ProfileActivity opened with the
 * bound item's profile id, and that cell's video is paused. Signed-out users get a dialog that
 * cannot be cancelled, and its OK button leads to onboarding through LoginPromptOkListener.
 */
package com.pridebex.foods.profile

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth

/**
 * position is fixed at bind time; it must still index adapter.items.
 */
class ProfileClickListener(val adapter: PostsAdapter, private val position: Int, private val holderPosts: PostsViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        val auth= FirebaseAuth.getInstance()
        // Returns null when no one is signed in, which selects the dialog branch.
        if (auth.currentUser != null) {
            val intent=Intent(adapter.context, ProfileActivity::class.java)
            // The "profile_id" key must match the key ProfileActivity reads.
            intent.putExtra("profile_id", adapter.items[position].profile)
            adapter.context.startActivity(intent)
            // Stops this cell's video as the profile opens; when no player is attached, the ?.
            // call does nothing.
            holderPosts.vvVideo.player?.pause()
        } else {
            val builder = AlertDialog.Builder(adapter.context)

            // Because of setCancelable(false), the dialog can only be closed with OK or Not Now.
            builder.setMessage("Log in or sign up to view member profiles")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton("OK", LoginPromptOkListener(this))
                .setNegativeButton("Not Now", LoginPromptCancelListener)
            //Creating dialog box
            val alert = builder.create()
            alert.show()
        }
    }
}
