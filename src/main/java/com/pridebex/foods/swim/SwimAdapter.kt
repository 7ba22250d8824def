/*
 * Grid adapter over a caller-owned list of Swim cells. Each bind loads the cell's image URL, and
 * each holder forwards taps, with its position, to the one optional listener set through
 * setClickListener.
 */
package com.pridebex.foods.swim

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pridebex.foods.R

/**
 * Binds each Swim to a row_swim grid cell showing its image.
 */
class SwimAdapter(private val context: Context?, private val mData: ArrayList<Swim>) :
    RecyclerView.Adapter<SwimAdapter.ViewHolder>() {
    /**
     * Null until setClickListener is called; taps before then do nothing.
     */
    private var mClickListener: ItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_swim, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Glide first shows a copy at a tenth of the target size, then the full image,
        // center-cropped.
        Glide.with(holder.itemView).load(mData[position].imageurl).thumbnail(.1f).centerCrop().into(holder.ivSwimImage)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var ivSwimImage: ImageView = itemView.findViewById(R.id.ivSwimImage)

        override fun onClick(view: View) {
            // adapterPosition is the row's current index, or NO_POSITION (-1) while the row is
            // being removed, and the value is passed on as is.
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
