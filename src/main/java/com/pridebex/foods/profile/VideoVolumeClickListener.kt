/*
 * Sends each click on its view to the holder's toggleVideoVolume.
 */
package com.pridebex.foods.profile

import android.view.View

class VideoVolumeClickListener(private val holderPosts: PostsViewHolder) : View.OnClickListener{
    override fun onClick(view: View) {
        holderPosts.toggleVideoVolume()
    }
}
