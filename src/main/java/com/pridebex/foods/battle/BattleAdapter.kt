package com.pridebex.foods.battle

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.model.Battle
import com.google.firebase.auth.FirebaseAuth

/**
 * Binds each Battle in mData to a row_battle view. The list is only read here, so the position
 * passed in must index it.
 */
class BattleAdapter(private val context: Context, private val mData: List<Battle>) : RecyclerView.Adapter<BattleAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mClickListener: ItemClickListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.row_battle, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val b = mData[position]
        val versus = b.senderName.toString() + " vs " + b.receiverName.toString()
        holder.tvVersus.text = versus
        val battleType = when (mData[position].type) {
            "killshot" -> "Killshot Battle"
            "fourway" -> "Four Way Battle"
            else -> ""
        }
        holder.tvBattleType.text = battleType
        Glide.with(context).load(mData[position].senderPhotoUrl).thumbnail(.1f).centerCrop().into(holder.ivSenderPhoto)
        Glide.with(context).load(mData[position].receiverPhotoUrl).thumbnail(.1f).centerCrop().into(holder.ivReceiverPhoto)

        // The votes-left count is shown only for an active battle still short of its threshold.
        // For example, threshold 10 with 7 voters shows "3\nVotes Left".
        if(!b.isActive) {
            holder.tvVotesLeft.text = ""
        }
        else if (b.voters.size < b.threshold) {
            val x = (b.threshold - b.voters.size).toString() + "\nVotes Left"
            holder.tvVotesLeft.text = x
        }
        else {
            holder.tvVotesLeft.text = ""
        }

        // c1 counts sender votes and c2 counts receiver votes. A vote matching neither profile
        // counts for neither side.
        var c1 = 0
        var c2 = 0
        // fall back to counting the combined vote list when no per-side votes are stored
        if(b.senderVotes.isEmpty() && b.receiverVotes.isEmpty()) {
            b.votes.forEach { vote ->
                if (vote == b.senderProfile)
                    c1++
                else if (vote == b.receiverProfile)
                    c2++
            }
        }
        else {
            c1 = b.senderVotes.size
            c2 = b.receiverVotes.size
        }
        val comp: String
        val verb: String
        // comp is used only in the tie text, and verb only when one side is ahead.
        if(b.isActive) {
            comp = "Currently "
            verb = " leads by "
        }
        else {
            comp = "Battle "
            verb = " won by "
        }
        // For example, c1 = 5 and c2 = 3 gives "<sender> leads by 2", or "won by 2" once the
        // battle is inactive.
        if (c1 > c2) {
            holder.tvBattleLeader.text = b.senderName.toString() + verb + (c1-c2).toString()
        } else if (c2 > c1) {
            holder.tvBattleLeader.text = b.receiverName.toString() + verb + (c2-c1).toString()
        } else {
            val currentLeader = comp + "tied at " + c1.toString()
            holder.tvBattleLeader.text = currentLeader
        }

        // If the signed-in user is neither sender nor receiver, the row keeps the summary text set
        // above.
        if (b.senderProfile != FirebaseAuth.getInstance().currentUser?.uid && b.receiverProfile != FirebaseAuth.getInstance().currentUser?.uid)
            return
        if(!b.isActive) {
            holder.tvVotesLeft.text = ""
            // An inactive battle that is not accepted is a pending request. The text below
            // overwrites the leader and versus lines set earlier.
            if(!b.isAccepted) {
                holder.tvBattleLeader.setTextColor(Color.RED)
                if (b.senderProfile == FirebaseAuth.getInstance().currentUser?.uid) {
                    holder.tvVersus.text = "You requested"
                    holder.tvBattleLeader.text = "Waiting for opponent"
                    holder.tvBattleType.text = battleType + " with " + b.receiverName.toString()
                }
                else {
                    holder.tvVersus.text = b.senderName.toString() + " requested"
                    holder.tvBattleLeader.text = "Waiting for your response"
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var tvVersus: TextView = itemView.findViewById(R.id.tvVersus)
        internal var tvBattleLeader: TextView = itemView.findViewById(R.id.tvBattleLeader)
        internal var tvVotesLeft: TextView = itemView.findViewById(R.id.tvVotesLeft)
        internal var ivSenderPhoto: ImageView = itemView.findViewById(R.id.ivSenderPhoto)
        internal var ivReceiverPhoto: ImageView = itemView.findViewById(R.id.ivReceiverPhoto)
        internal var tvBattleType: TextView = itemView.findViewById(R.id.tvBattleType)
        override fun onClick(view: View) {
            // Clicks are ignored until setClickListener has been called.
            if (mClickListener != null) mClickListener!!.onItemClick(view, adapterPosition)
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    // allows for clicks on individual items in recyclerview
    interface ItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    /**
     * Holds a single listener, and each call replaces the previous one.
     */
    internal fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

}
