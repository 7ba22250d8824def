/*
 * Binds a list of Event records to row_log rows in a RecyclerView and reports row taps to a
 * listener. Each bind formats the event's date as month/day/year or a fallback text, then loads or
 * clears the row photo with Glide. It then either fills the type label, icon and description from
 * the event or, for a free list past a fixed position limit, shows only an upgrade icon and the
 * date. ViewHolder registers itself as each row's click listener and forwards the adapter position
 * to the ItemClickListener set through setClickListener.
 */
package com.pridebex.foods.tools.log

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.model.Event
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Date

class LogAdapter(private val context: Context,
                 private val mData: List<Event>,
                 val isFree:Boolean) : androidx.recyclerview.widget.RecyclerView.Adapter<LogAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mClickListener: ItemClickListener? = null
    /**
     * Shared across binds and overwritten on every call to onBindViewHolder, so it holds the
     * current row's text only while that call runs.
     */
    private var dateString:String?=null

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.row_log, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the views in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
       if(mData.get(position).date == null){
           dateString = "Date Unavailable"
        } else {
            // The stored date is read as epoch milliseconds and formatted in the device's time
            // zone, so 86400000 shows as 01/02/1970 in UTC.
            val simpleDateFormat = SimpleDateFormat("MM/dd/yyyy")
            dateString = simpleDateFormat.format(Date(mData.get(position).date!!))
        }
        // A non-empty URL is loaded centre-cropped, with a tenth-size thumbnail shown while the
        // full image loads.
        if(mData.get(position).imageUrl.length > 0) {
            Glide.with(context)
                .load(mData.get(position).imageUrl)
                .thumbnail(0.1f)
                .centerCrop()
                .into(holder.ivPhoto)
        } else {
            // A reused row may still show, or be loading, the last entry's photo.
            Glide.with(context).clear(holder.ivPhoto)
        }

        // For a free list, rows at position 10000000 or later hide type and description and show
        // the upgrade icon, while the date still shows. A list with fewer rows than that sends
        // every row to the normal branch.
        if(position >= 10000000 && isFree) {
            holder.tvLogDescription.text = ""
            holder.tvLogType.text = ""
            holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_upgrade))
            holder.tvLogDate.text=dateString
        } else {
            // Each known type string picks a label and a drawable; the match is exact and
            // case-sensitive, so "Lunch" matches no branch.
            when (mData.get(position).type) {
                "breakfast" -> {
                    holder.tvLogType.text = "Breakfast"
                    holder.ivIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_breakfast
                        )
                    )
                }
                "dinner" -> {
                    holder.tvLogType.text = "Dinner"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_dinner))
                }
                "drink" -> {
                    holder.tvLogType.text = "Drink"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_drink))
                }
                "lunch" -> {
                    holder.tvLogType.text = "Lunch"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lunch))

                }
                "snack" -> {
                    holder.tvLogType.text = "Snack"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_snack))
                }
                "dessert" -> {
                    holder.tvLogType.text = "Dessert"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_dessert))
                }
            }
            holder.tvLogDescription.text = mData.get(position).description
            holder.tvLogDate.text=dateString
        }
    }

    // total number of rows
    override fun getItemCount(): Int {
        return mData.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var tvLogType: TextView = itemView.findViewById(R.id.tvEventType)
        internal var tvLogDescription: TextView= itemView.findViewById(R.id.tvEventDescription)
        internal var ivIcon:android.widget.ImageView = itemView.findViewById(R.id.ivEventIcon)
        internal var tvLogDate: TextView= itemView.findViewById(R.id.tvEventDate)
        internal var ivPhoto: CircleImageView= itemView.findViewById(R.id.ivEventPhoto)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition is the holder's current place in the adapter, so a tap reports the
            // row's index in mData; with no listener set, the tap does nothing.
            if (mClickListener != null) mClickListener!!.onItemClick(view, adapterPosition)
        }
    }

    // allows clicks events to be caught
    internal fun setClickListener(itemClickListener: ItemClickListener) {
        this.mClickListener = itemClickListener
    }

    // receives row click events
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
