/*
 * Toggles the holder's video when tapped: it pauses a player that is playing and otherwise calls
 * play.
 */
package com.pridebex.foods.profile

import android.view.View
import com.pridebex.foods.util.Log

class VideoTapListener(private val holderPosts: PostsViewHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        Log.d("BUTTER","TAPPED VIDEO")
        // The null check comes first, so !! cannot throw here; with no player, the else branch's
        // ?. call does nothing.
        if (holderPosts.vvVideo.player != null && holderPosts.vvVideo.player!!.isPlaying) {
            holderPosts.vvVideo.player?.pause()
        } else {
            holderPosts.vvVideo.player?.play()
        }
    }
}
