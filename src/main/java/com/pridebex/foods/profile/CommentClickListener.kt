package com.pridebex.foods.profile

import android.content.Intent
import android.view.View
import com.pridebex.foods.comments.AddCommentActivity
import kotlin.jvm.internal.Ref
import java.io.Serializable

class CommentClickListener(
    private val adapter: PostsAdapter,
    private val position: Int,
    private val ratedPost: Ref.BooleanRef,
    private val likedPost: Ref.BooleanRef,
    private val holder: PostsViewHolder
) : View.OnClickListener {
    /**
     * The item at position must be Serializable to go into the intent. Both flags are read from
     * shared refs when the tap happens.
     */
    override fun onClick(v: View?) {
        val intent = Intent(adapter.context, AddCommentActivity::class.java)
        intent.putExtra("post", adapter.items[position] as Serializable)
        intent.putExtra("hasRatedPost", ratedPost.element)
        intent.putExtra("hasLikedPost", likedPost.element)
        adapter.context.startActivity(intent)
        // Pause is skipped when no player is attached to the view.
        holder.vvVideo.player?.pause()
    }
}
