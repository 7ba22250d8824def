/*
 * Opens the comment screen for one post, passing the post and its rated and liked flags, then
 * pauses that row's video.
 */
package com.pridebex.foods.profile

import android.content.Intent
import android.view.View
import com.pridebex.foods.comments.AddCommentActivity

class CommentClickListener(
    private val adapter: PostsAdapter,
    private val position: Int,
    private val ratedPost: Boolean,
    private val likedPost: Boolean,
    private val holder: PostsViewHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(adapter.context, AddCommentActivity::class.java)
        // The post is read at click time by the fixed position, so that index must still be in
        // range when the tap happens.
        intent.putExtra("post", adapter.items[position])
        intent.putExtra("hasRatedPost", ratedPost)
        intent.putExtra("hasLikedPost", likedPost)
        adapter.context.startActivity(intent)
        holder.vvVideo.player?.pause()
    }
}
