/*
 * Handles a click on a post's rate control. Signed-in users go to adapter.ratePost with the item
 * at the bound position and the holder's ivRatePost view. Signed-out users instead see a dialog
 * that cannot be cancelled and names the poster, and its OK button opens onboarding.
 */
package com.pridebex.foods.profile

import androidx.appcompat.app.AlertDialog
import android.view.View
import com.google.firebase.auth.FirebaseAuth

class RateClickListener(val adapter: PostsAdapter, private val position: Int, private val holderPosts: PostsViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        val auth= FirebaseAuth.getInstance()
        if (auth.currentUser != null) {
            adapter.ratePost(adapter.items[position], holderPosts.ivRatePost)
        } else {
            // The item is read here only to put its userName into the prompt text.
            val itemPost = adapter.items[position]
            val builder = AlertDialog.Builder(adapter.context)

            builder.setMessage("Log in or sign up to rate ${itemPost.userName}'s waves")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton("OK", RatePromptOkListener(this))
                .setNegativeButton("Not Now", RatePromptCancelListener)
            //Creating dialog box
            val alert = builder.create()
            alert.show()
        }
    }
}
