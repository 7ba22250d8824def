/*
 * Adapter over a caller-owned list of Waver rankings. Binding fills four views from the waver at
 * that position, getID gives the id behind a position, and each holder forwards taps, with its
 * position, to the one optional listener.
 */
package com.pridebex.foods.tools.rankings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.model.Waver

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Binds each Waver to a row_ranking view: photo, name, user name and average rating.
 */
class RankingsAdapter(private val context: Context?, private val mData: ArrayList<Waver>) :
    RecyclerView.Adapter<RankingsAdapter.ViewHolder>() {
    /**
     * Null until setClickListener is called; taps before then do nothing.
     */
    private var mClickListener: ItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_ranking, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val waver = mData[position]
        // Missing names count as empty and the result is trimmed: a first name "Ann" with no last
        // name gives "Ann", and two missing names give an empty text.
        holder.tvRankingName.text = ((waver.firstName ?: "") + " " + (waver.lastName ?: "")).trim()
        holder.tvRankingUserName.text = waver.username
        // Shows two decimals in the default locale, so 4.5 shows as 4.50, with a comma as the
        // separator in locales that use one.
        holder.tvRankingAverage.text = String.format("%.2f", waver.rateAverage)
        Glide.with(holder.itemView).load(waver.imageUrl).placeholder(R.drawable.no_photo).centerCrop().into(holder.ivRankingPhoto)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    fun getID(position: Int): String {
        // A waver without an id yields an empty string rather than null.
        return mData[position].id ?: ""
    }

    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var ivRankingPhoto: CircleImageView = itemView.findViewById(R.id.ivRankingPhoto)
        internal var tvRankingName: TextView = itemView.findViewById(R.id.tvRankingName)
        internal var tvRankingUserName: TextView = itemView.findViewById(R.id.tvRankingUserName)
        internal var tvRankingAverage: TextView = itemView.findViewById(R.id.tvRankingAverage)

        override fun onClick(view: View) {
            // Passes adapterPosition as is, which is NO_POSITION (-1) while the row is being
            // removed.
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
