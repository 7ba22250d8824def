/*
 * Shows each Battle in the list as one RecyclerView row with the two players' names, the battle
 * type label, both photos loaded through Glide, the votes still needed and who leads or whether it
 * is tied. onBindViewHolder builds the row from the shared-viewer text first. For a battle that
 * includes the signed-in user and is neither active nor accepted, it then replaces that text with
 * request wording. Row taps reach the ViewHolder and are forwarded, with the row position, to the
 * listener given to setClickListener.
 */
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
 * Rows read mData by position, so the row count and each row's contents follow that list as it
 * stands when bound.
 */
class BattleAdapter(private val context: Context, private val mData: List<Battle>) : RecyclerView.Adapter<BattleAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Stays null until setClickListener is called, and taps are ignored until then.
     */
    private var mClickListener: ItemClickListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only so the row's layout params are resolved.
        val view = mInflater.inflate(R.layout.row_battle, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val battle = mData[position]
        val versus = battle.senderName + " vs " + battle.receiverName
        holder.tvVersus.text = versus
        // Any type other than the two known keys gets an empty label.
        val battleType = when (battle.type) {
            "killshot" -> "Killshot Battle"
            "fourway" -> "Four Way Battle"
            else -> ""
        }
        holder.tvBattleType.text = battleType
        Glide.with(context).load(battle.senderPhotoUrl).thumbnail(.1f).centerCrop().into(holder.ivSenderPhoto)
        Glide.with(context).load(battle.receiverPhotoUrl).thumbnail(.1f).centerCrop().into(holder.ivReceiverPhoto)

        // Views are recycled, so every branch sets the text, clearing what a previous battle left
        // in this holder.
        if(!battle.isActive) {
            holder.tvVotesLeft.text = ""
        }
        else if (battle.voters.size < battle.threshold) {
            // For example, a threshold of 10 with 7 voters shows "3" above "Votes Left"; at or
            // above the threshold nothing is shown.
            holder.tvVotesLeft.text = (battle.threshold - battle.voters.size).toString() + "\nVotes Left"
        }
        else {
            holder.tvVotesLeft.text = ""
        }

        // A vote matching neither profile counts for neither side.
        var senderVoteCount = 0
        var receiverVoteCount = 0
        // fall back to counting the combined vote list when no per-side votes are stored
        if(battle.senderVotes.isEmpty() && battle.receiverVotes.isEmpty()) {
            battle.votes.forEach { vote ->
                if (vote == battle.senderProfile)
                    senderVoteCount++
                else if (vote == battle.receiverProfile)
                    receiverVoteCount++
            }
        }
        else {
            senderVoteCount = battle.senderVotes.size
            receiverVoteCount = battle.receiverVotes.size
        }
        val tiePrefix: String
        val verb: String
        // tiePrefix is used only in the tie text, and verb only when one side is ahead.
        if(battle.isActive) {
            tiePrefix = "Currently "
            verb = " leads by "
        }
        else {
            tiePrefix = "Battle "
            verb = " won by "
        }
        // For example, 5 sender votes against 3 gives "<sender> leads by 2", or "won by 2" once the
        // battle is inactive.
        if (senderVoteCount > receiverVoteCount) {
            holder.tvBattleLeader.text = battle.senderName + verb + (senderVoteCount-receiverVoteCount).toString()
        } else if (receiverVoteCount > senderVoteCount) {
            holder.tvBattleLeader.text = battle.receiverName + verb + (receiverVoteCount-senderVoteCount).toString()
        } else {
            val currentLeader = tiePrefix + "tied at " + senderVoteCount.toString()
            holder.tvBattleLeader.text = currentLeader
        }

        // Rows for battles the signed-in user is not part of keep the text set above.
        if (battle.senderProfile != FirebaseAuth.getInstance().currentUser?.uid && battle.receiverProfile != FirebaseAuth.getInstance().currentUser?.uid)
            return
        // For the user's own battles that are no longer active, the votes-left text is cleared
        // again before the request check.
        if(!battle.isActive) {
            holder.tvVotesLeft.text = ""
            // An unaccepted battle is a pending request: the sender sees their own waiting state,
            // and the receiver sees who asked and that a reply is due.
            if(!battle.isAccepted) {
                holder.tvBattleLeader.setTextColor(Color.RED)
                if (battle.senderProfile == FirebaseAuth.getInstance().currentUser?.uid) {
                    holder.tvVersus.text = "You requested"
                    holder.tvBattleLeader.text = "Waiting for opponent"
                    // Only the sender's row adds the opponent's name to the type label; the
                    // receiver's row keeps the label set earlier.
                    holder.tvBattleType.text = battleType + " with " + battle.receiverName
                }
                else {
                    holder.tvVersus.text = battle.senderName + " requested"
                    holder.tvBattleLeader.text = "Waiting for your response"
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Inner, so that onClick can read the adapter's mClickListener. Each view lookup runs once,
     * when the holder is created, not on every bind.
     */
    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var tvVersus: TextView = itemView.findViewById(R.id.tvVersus)
        internal var tvBattleLeader: TextView = itemView.findViewById(R.id.tvBattleLeader)
        internal var tvVotesLeft: TextView = itemView.findViewById(R.id.tvVotesLeft)
        internal var ivSenderPhoto: ImageView = itemView.findViewById(R.id.ivSenderPhoto)
        internal var ivReceiverPhoto: ImageView = itemView.findViewById(R.id.ivReceiverPhoto)
        internal var tvBattleType: TextView = itemView.findViewById(R.id.tvBattleType)
        override fun onClick(view: View) {
            if (mClickListener != null) mClickListener!!.onItemClick(view, adapterPosition)
        }

        init {
            // The whole row is the click target, so a tap anywhere on it reaches onClick.
            itemView.setOnClickListener(this)
        }
    }

    // allows for clicks on individual items in recyclerview
    interface ItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    internal fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

}
