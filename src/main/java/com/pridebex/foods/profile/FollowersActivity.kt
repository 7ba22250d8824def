/*
 * Reads one member's wavers document and takes the id list stored under the field named by the
 * type extra. It then fetches each listed member's document separately and adds a row as each one
 * arrives. The wavers list is the adapter's only data: the fetch callbacks append to it and
 * announce one inserted row, and binding reads it by position. Tapping a row starts
 * ProfileActivity for that member.
 */
package com.pridebex.foods.profile

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.model.Waver
import com.google.firebase.firestore.FirebaseFirestore

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Lists the members in wavers/{profile_id}'s "followers" or "following" list (extra "type"); a row
 * opens that member's profile.
 */
class FollowersActivity : AppCompatActivity() {
    /**
     * Filled in the order the member reads finish, which need not match the stored id order; ids
     * with no document get no row.
     */
    private val wavers = ArrayList<Waver>()
    private val followersAdapter = FollowersAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_followers)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing extra falls back to followers, and the same string names the document field
        // read below.
        val type = intent.getStringExtra("type") ?: "followers"
        title = if (type == "following") "Following" else "Followers"
        val rvFollowers: RecyclerView = findViewById(R.id.rvFollowers)
        rvFollowers.layoutManager = LinearLayoutManager(this)
        rvFollowers.adapter = followersAdapter

        val db = FirebaseFirestore.getInstance()
        // The profile_id extra is required; the !! throws when it is absent.
        db.collection("wavers").document(intent.getStringExtra("profile_id")!!).get()
            .addOnSuccessListener { profile ->
                @Suppress("UNCHECKED_CAST")
                val ids = profile.get(type) as ArrayList<String>? ?: return@addOnSuccessListener
                for (id in ids) {
                    db.collection("wavers").document(id).get().addOnSuccessListener { member ->
                        if (member.exists()) {
                            val waver = Waver()
                            waver.id = member.id
                            waver.imageUrl = member.getString("imageUrl")
                            waver.username = member.getString("userName")
                            wavers.add(waver)
                            // The new waver sits at the last index, so the third arrival, for
                            // example, is announced as position 2.
                            followersAdapter.notifyItemInserted(wavers.size - 1)
                        }
                    }
                }
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes this screen, and the item is still passed on to the superclass.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    inner class FollowersAdapter : RecyclerView.Adapter<FollowerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowerViewHolder {
            return FollowerViewHolder(layoutInflater.inflate(R.layout.row_follower, parent, false))
        }

        override fun onBindViewHolder(holder: FollowerViewHolder, position: Int) {
            val waver = wavers[position]
            holder.tvFollowerUserName.text = waver.username
            Glide.with(this@FollowersActivity).load(waver.imageUrl).placeholder(R.drawable.no_photo).centerCrop()
                .into(holder.ivFollowerPhoto)
            // The listener is set on every bind and captures this position's waver, so a recycled
            // row opens the right profile.
            holder.itemView.setOnClickListener {
                val intent = Intent(this@FollowersActivity, ProfileActivity::class.java)
                intent.putExtra("profile_id", waver.id)
                startActivity(intent)
            }
        }

        override fun getItemCount(): Int = wavers.size
    }

    class FollowerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivFollowerPhoto: CircleImageView = itemView.findViewById(R.id.ivFollowerPhoto)
        val tvFollowerUserName: TextView = itemView.findViewById(R.id.tvFollowerUserName)
    }
}
