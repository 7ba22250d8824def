/*
 * Tracks the window attach state of a post cell: attaching only logs, and detaching also pauses
 * the holder's player.
 */
package com.pridebex.foods.profile

import android.view.View
import com.pridebex.foods.util.Log

class ViewHolderAttachListener(private val holderPosts: PostsViewHolder) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        Log.d("BUTTER", "VIEWHOLDER ATTACHED TO WINDOW")
    }

    override fun onViewDetachedFromWindow(v: View) {
        Log.d("BUTTER", "VIEWHOLDER DETACHED FROM WINDOW")
        // Pausing on detach stops a view that has left the window from continuing to play.
        holderPosts.vvVideo.player?.pause()
    }
}
