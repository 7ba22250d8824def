/*
 * Shows the signed-in user's notifications in a pull-to-refresh list and opens a matching screen
 * when one is tapped. onCreate creates the list once and onCreateView binds the views, so both
 * must run before getNotifications, which onResume and every pull-to-refresh call. Each load
 * queries the Firestore "notifications" collection for documents whose receiverId is the current
 * user, newest first, refills the shared list and puts a new adapter over it. The options menu's
 * mark-all-read item clears the hasNotifications flag on the user's "wavers" document.
 */
package com.pridebex.foods.notifications

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pridebex.foods.BaseFragment
import com.pridebex.foods.R
import com.pridebex.foods.battle.BattleActivity
import com.pridebex.foods.comments.AddCommentActivity
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Notification
import com.pridebex.foods.profile.ProfileActivity
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Locale

class NotificationsFragment : BaseFragment(), NotificationsAdapter.ItemClickListener {
    lateinit var rvNotifications: RecyclerView
    /**
     * Created once in onCreate and cleared in place on each load, so the adapter and onItemClick
     * index the same list by position.
     */
    lateinit var notificationsList: MutableList<Notification>
    lateinit var notificationsAdapter: NotificationsAdapter
    lateinit var notificationsLayout: SwipeRefreshLayout
    lateinit var tvNotificationsEmpty: TextView
    private var mInterstitialAd: InterstitialAd? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Only this item is handled here; false lets any other menu item go to other handlers.
            R.id.menu_mark_all_read -> {
                setNotificationsRead()
                true
            }
            else -> false
        }
    }

    // Add menu items here
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_notifications, menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this call the fragment's onCreateOptionsMenu is not invoked, so the
        // mark-all-read item would never appear.
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationsList = ArrayList()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.fragment_notifications,
            container, false
        ) as RelativeLayout
        notificationsLayout = rootView.findViewById(R.id.notificationsLayout)
        // Each path through getNotifications ends by stopping the refresh spinner this listener
        // starts.
        notificationsLayout.setOnRefreshListener { getNotifications() }
        rvNotifications = rootView.findViewById(R.id.rvNotifications)
        rvNotifications.addItemDecoration(
            DividerItemDecoration(
                context!!,
                LinearLayoutManager.VERTICAL
            )
        )
        rvNotifications.layoutManager = LinearLayoutManager(context)
        tvNotificationsEmpty = rootView.findViewById(R.id.tvNotificationsEmpty)

        getLifecycleActivity()?.setTitle("Notifications")

        return rootView
    }


    override  fun onResume() {
        super.onResume()

        // Reloads on every resume, so the list reflects changes made on other screens.
        getNotifications()
    }


    private fun getNotifications() {
        // The list stays hidden until a load yields at least one notification, so it remains
        // hidden after empty or failed results.
        rvNotifications.visibility = View.GONE
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser != null) {
            notificationsList.clear()
            FirebaseFirestore.getInstance().collection("notifications")
                .whereEqualTo("receiverId", FirebaseAuth.getInstance().currentUser!!.uid)
                .orderBy("notificationDate", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener { notifications ->
                    // A failed query has no result to read: the spinner stops and the user is told.
                    if (!notifications.isSuccessful) {
                        notificationsLayout.isRefreshing = false
                        Toast.makeText(parentActivity, "An error occurred, please try again.", Toast.LENGTH_LONG).show()
                        return@addOnCompleteListener
                    }
                    // Cleared again inside the callback so that when two loads overlap, the last
                    // one to finish replaces the entries rather than adding to them.
                    notificationsList.clear()
                    // Each required field is cast to a non-null String, and the catch below skips
                    // a document when reading it throws NullPointerException.
                    for (snapshot in notifications.result!!) {
                        // get notification data
                        try {
                            val n = Notification()
                            n.postId = snapshot["postId"] as String
                            // The sender photo is optional; without it senderPhotoUrl keeps the
                            // Notification default.
                            if (snapshot["profileImageUrl"] != null) {
                                n.senderPhotoUrl = snapshot["profileImageUrl"] as String
                            }
                            n.message = snapshot["message"] as String
                            n.type = snapshot["type"] as String
                            n.senderName = snapshot["senderName"] as String
                            n.receiverToken = snapshot["receiverToken"] as String
                            n.mediaUrl = snapshot["postMediaUrl"] as String
                            n.senderId = snapshot["senderId"] as String

                            // A document whose notificationDate is not a Firestore Timestamp is
                            // left out of the list, even after its other fields were read.
                            if (snapshot["notificationDate"] !is Timestamp) {
                                continue
                            }

                            val notificationDate = snapshot["notificationDate"] as? Timestamp

                            if (notificationDate == null) {
                                n.date = ""
                            } else {
                                try {
                                    val date = notificationDate.toDate()
                                    // The date is shown as the full month name, a two-digit day
                                    // and a four-digit year, in the device's default locale.
                                    val df = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
                                    n.date = df.format(date)
                                } catch (e: Exception) {
                                    // date stays unset if formatting fails
                                }
                            }
                            notificationsList.add(n)
                        } catch (npe: NullPointerException) {
                            continue
                        }
                    }

                    // With no results the empty message shows while the list stays hidden; when
                    // parentActivity is null nothing is shown, though the spinner still stops
                    // below.
                    if (notificationsList.size == 0) {
                        tvNotificationsEmpty.visibility = View.VISIBLE
                    } else if(parentActivity != null){
                        // A new adapter is built on every load over the same list object.
                        notificationsAdapter =
                            NotificationsAdapter(
                                parentActivity, notificationsList)
                        notificationsAdapter.setClickListener(this)
                        rvNotifications.adapter = notificationsAdapter
                        rvNotifications.visibility = View.VISIBLE
                        tvNotificationsEmpty.visibility = View.GONE
                    }

                    notificationsLayout.isRefreshing = false
                }
        } else {
            // Signed out, no query is made and the empty message shows.
            tvNotificationsEmpty.visibility = View.VISIBLE
            notificationsLayout.isRefreshing = false
        }
    }

    private fun setNotificationsRead() {
        val updates: MutableMap<String, Any> = HashMap()
        updates["hasNotifications"] = false
        // Signed out there is no document to mark, so nothing happens.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        // Only success is reported; a failed update shows no message.
        FirebaseFirestore.getInstance().collection("wavers")
            .document(user.uid)
            .update(updates)
            .addOnSuccessListener {
                Toast.makeText(context, "All notifications marked as read", Toast.LENGTH_LONG).show()
            }
    }

    override fun onItemClick(view: View, position: Int) {
        // "follow" opens the sender's profile; the three battle types open BattleActivity with no
        // extras; any other type opens the comment screen for the notification's post.
        if (notificationsList[position].type == "follow") {
            val profileIntent = Intent(getLifecycleActivity(), ProfileActivity::class.java)
            profileIntent.putExtra("profile_id", notificationsList[position].senderId)
            startActivity(profileIntent)
        } else if(notificationsList[position].type == "battleRequest" || notificationsList[position].type == "battleAccept" || notificationsList[position].type == "battleVote"){
            val battleIntent = Intent(getLifecycleActivity(), BattleActivity::class.java)
            getLifecycleActivity()?.startActivity(battleIntent)
        } else {
            val commentIntent = Intent(getLifecycleActivity(), AddCommentActivity::class.java)
            commentIntent.putExtra("post_id", notificationsList[position].postId)
            // The current user is the receiver here; this extra is null if the user has signed out
            // since the list loaded.
            commentIntent.putExtra("receiver_id", FirebaseAuth.getInstance().currentUser?.uid)
            commentIntent.putExtra("receiver_token", notificationsList[position].receiverToken)
            commentIntent.putExtra("post_media_url", notificationsList[position].mediaUrl)
            // The rated and liked flags come from whether the post id is in App.ratings and
            // App.likes.
            commentIntent.putExtra("hasRatedPost",
                App.ratings.contains(notificationsList[position].postId)
            )
            commentIntent.putExtra("hasLikedPost",
                App.likes.contains(notificationsList[position].postId)
            )
            startActivity(commentIntent)
        }
    }

    /**
     * Wraps a string so that anything displaying it through toString shows that text.
     */
    class Item(val text: String) {
        override fun toString(): String {
            return text
        }
    }

}
