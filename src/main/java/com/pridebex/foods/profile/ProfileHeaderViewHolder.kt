/*
 * Holds the profile header's views, each looked up once by id when the holder is built. It has no
 * behavior of its own.
 */
package com.pridebex.foods.profile

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pridebex.foods.R
import de.hdodenhof.circleimageview.CircleImageView

class ProfileHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * A missing id yields a null field that only fails when that field is used.
     */
    val tvFullname = view.findViewById<TextView>(R.id.profileFullname)
    val ivProfilePhoto = view.findViewById<CircleImageView>(R.id.profilePhoto)
    val tvPostCount = view.findViewById<TextView>(R.id.tvPostsCount)
    val tvFollowersCount = view.findViewById<TextView>(R.id.tvFollowersCount)
    val tvFollowingCount = view.findViewById<TextView>(R.id.tvFollowingCount)
    val tvPattern = view.findViewById<TextView>(R.id.profilePatternType)
    val btnFollow = view.findViewById<Button>(R.id.btnFollow)
    val tvBattleRecord = view.findViewById<TextView>(R.id.tvBattleRecord)
}
