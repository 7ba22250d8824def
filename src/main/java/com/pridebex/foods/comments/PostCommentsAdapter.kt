/*
 * Shows a list of comments in a RecyclerView, where each position maps straight to the same index
 * in mData. Each view holder looks up its three views once per inflated row, so rebinding only
 * sets text and starts an image load. The adapter never changes the list. A caller that changes it
 * must notify the adapter itself.
 */
package com.pridebex.foods.comments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pridebex.foods.R

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Binds each Comment to a row_comment view: the commenter's photo, user name and text.
 */
class PostCommentsAdapter(private val context: Context, private val mData: ArrayList<Comment>) :
    RecyclerView.Adapter<PostCommentsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_comment, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val comment = mData[position]
        holder.tvCommentUserName.text = comment.username
        holder.tvCommentText.text = comment.text
        // The placeholder shows while loading, and also when the URL is null. Loading into the
        // view cancels the holder's earlier request, so a recycled row doesn't end up with an
        // older commenter's photo.
        Glide.with(context).load(comment.profileImageUrl).placeholder(R.drawable.no_photo).centerCrop().into(holder.ivCommentPhoto)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var ivCommentPhoto: CircleImageView = itemView.findViewById(R.id.ivCommentPhoto)
        internal var tvCommentUserName: TextView = itemView.findViewById(R.id.tvCommentUserName)
        internal var tvCommentText: TextView = itemView.findViewById(R.id.tvCommentText)
    }
}
