/*
 * Row holder for a post that looks up its views once and owns the row's video player. The player
 * is assigned to the lateinit field after construction. releasePlayer checks for that assignment,
 * but toggleVideoVolume does not.
 */
package com.pridebex.foods.profile

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pridebex.foods.R
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import de.hdodenhof.circleimageview.CircleImageView

class PostsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val tvCaption = view.findViewById<TextView>(R.id.message)
    val tvUserName = view.findViewById<TextView>(R.id.name)
    val tvFullName = view.findViewById<TextView>(R.id.username)
    val ivProfilePhoto = view.findViewById<CircleImageView>(R.id.profile_image)
    val ivPostPhoto = view.findViewById<ImageView>(R.id.photo)
    val ivPostComment = view.findViewById<ImageView>(R.id.ivComment)
    val ivPostOptions = view.findViewById<ImageView>(R.id.ivEllipsis)
    val ivLikePost = view.findViewById<ImageView>(R.id.ivLike)
    val likeCount = view.findViewById<TextView>(R.id.like_count)
    val ivRatePost = view.findViewById<ImageView>(R.id.ivRate)
    val ivMoreOptions = view.findViewById<ImageView>(R.id.ivMoreOptions)
    /**
     * This must stay declared above ratingsColor, whose initializer reads it while the holder is
     * being built.
     */
    val tvRatings = view.findViewById<TextView>(R.id.tvRating)
    val vvVideo = view.findViewById<PlayerView>(R.id.vvVideo)
    val ivMute = view.findViewById<ImageView>(R.id.ivMute)
    /**
     * Set by whoever binds the row, and reading it before that throws.
     */
    lateinit var player: SimpleExoPlayer
    /** The layout's own color for tvRatings, which a post with no ratings turns grey. */
    val ratingsColor = tvRatings.textColors

    /** Releases the player of the last bind, if there is one. */
    fun releasePlayer() {
        // isInitialized lets this run on a holder that never got a player.
        if (this::player.isInitialized) player.release()
    }

    fun toggleVideoVolume() {
        // Any nonzero volume counts as on. At 0.5 the toggle goes to 0, and from 0 it goes to full
        // volume 1.
        if (player.volume == 0f) {
            player.volume = 1f
            ivMute.setImageResource(R.drawable.ic_volume_off)
        } else {
            player.volume = 0f
            ivMute.setImageResource(R.drawable.ic_volume_on)
        }
    }
}

