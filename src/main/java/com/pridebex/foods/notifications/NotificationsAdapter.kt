/*
 * Shows a list of notifications in a RecyclerView and reports row taps. Each holder registers
 * itself as its row's click listener once, when it is created. Its onClick passes the view and the
 * row's current adapter position to whichever listener setClickListener stored last. Taps before a
 * listener is set do nothing.
 */
package com.pridebex.foods.notifications

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.model.Notification

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Binds each Notification to a row_notification view: the sender's photo, a text chosen by the
 * notification type, and the date.
 */
class NotificationsAdapter(private val context: Context, private val mData: MutableList<Notification>) :
    RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Null until setClickListener runs. Replacing it takes effect on the next tap, without
     * rebinding rows.
     */
    private var mClickListener: ItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.row_notification, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val n = mData[position]
        // Each known type gets a fixed sentence. For "rate" the message is appended as the rating,
        // and for "comment" it follows "commented:". Any other type, including an empty one, shows
        // the sender name followed by the raw message.
        holder.tvNotificationText.text = when (n.type) {
            "like" -> "${n.senderName} liked your post"
            "rate" -> "${n.senderName} rated your post ${n.message}"
            "comment" -> "${n.senderName} commented: ${n.message}"
            "follow" -> "${n.senderName} followed you!"
            "battleRequest" -> "${n.senderName} challenged you to a wave battle"
            "battleAccept" -> "${n.senderName} accepted your wave battle"
            "battleVote" -> "${n.senderName} voted for you in a wave battle"
            else -> "${n.senderName} ${n.message}"
        }
        // The date is shown exactly as stored; this adapter does no formatting.
        holder.tvNotificationDate.text = n.date
        // The placeholder covers loading and a missing photo URL. A new load into a recycled row
        // replaces that row's earlier request.
        Glide.with(context).load(n.senderPhotoUrl).placeholder(R.drawable.no_photo).centerCrop().into(holder.ivSenderPhoto)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var ivSenderPhoto: CircleImageView = itemView.findViewById(R.id.ivSenderPhoto)
        internal var tvNotificationText: TextView = itemView.findViewById(R.id.tvNotificationText)
        internal var tvNotificationDate: TextView = itemView.findViewById(R.id.tvNotificationDate)

        override fun onClick(view: View) {
            // adapterPosition can be NO_POSITION, which is -1, while the list is being updated. It
            // is passed on unchanged.
            mClickListener?.onItemClick(view, adapterPosition)
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    // allows for clicks on individual items in recyclerview
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }
}
