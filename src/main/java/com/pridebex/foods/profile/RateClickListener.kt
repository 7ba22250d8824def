package com.pridebex.foods.profile

import androidx.appcompat.app.AlertDialog
import android.view.View
import com.pridebex.foods.model.Post
import com.google.firebase.auth.FirebaseAuth

class RateClickListener(val adapter: PostsAdapter, private val position: Int, private val holderPosts: PostsViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        val auth= FirebaseAuth.getInstance()
        if (auth.currentUser != null) {
            // The item at position must be a Post, or the cast throws.
            val post = adapter.items[position] as Post
            adapter.ratePost(post, holderPosts.ivRatePost)
        } else {
            // Read even when signed out, so the prompt can name the author.
            val itemPost = adapter.items[position] as Post
            val builder = AlertDialog.Builder(adapter.context)

            // setCancelable(false) means back or outside taps won't dismiss; OK or Not Now must be
            // chosen.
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
