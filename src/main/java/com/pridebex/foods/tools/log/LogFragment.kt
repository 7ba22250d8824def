/*
 * Shows one user's food journal: the events in the Firestore "events" collection whose userid
 * field equals the "userid" argument, listed newest first in a RecyclerView with pull-to-refresh.
 * onCreate reads the argument and creates eventsList. onCreateView binds the views that getLog
 * writes to later. onResume calls getLog, so the list is fetched again on every resume while a
 * user is signed in. Each successful fetch refills eventsList and builds a new LogAdapter over it,
 * and onItemClick indexes into that same list. The add button opens the add screen, an upsell
 * dialog or a login prompt, depending on sign-in state, list size and the stored account value.
 */
package com.pridebex.foods.tools.log

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pridebex.foods.AccountType
import com.pridebex.foods.BaseFragment
import com.pridebex.foods.ProgressDetailActivity
import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Event
import com.pridebex.foods.onboarding.OnboardingActivity
import com.pridebex.foods.subscriptions.UpgradeActivity
import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

/**
 * Registers itself as each new adapter's click listener in getLog, which is how row taps reach
 * onItemClick.
 */
class LogFragment : BaseFragment(), LogAdapter.ItemClickListener {

    /**
     * Whose log is shown. It is compared with the signed-in uid to decide whether the add button
     * appears, and it defaults to an empty string when the argument is absent.
     */
    private var userId: String = ""
    lateinit var rvEvents: RecyclerView
    /**
     * Backing list shared with LogAdapter and onItemClick. getLog clears and refills it in place,
     * so its positions match the rows of the adapter built from it.
     */
    lateinit var eventsList: MutableList<Event>
    lateinit var logAdapter: LogAdapter
    lateinit var tvLogEmpty: TextView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var btnAddEvent: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleActivity?.title = "Food Journal"
        userId = arguments?.getString("userid", "") ?: ""
        eventsList = ArrayList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.fragment_log, container, false) as RelativeLayout

        // swipe refresh
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        // Pulling down reruns the same query that onResume runs, and getLog turns the spinner off
        // when that query finishes.
        swipeRefreshLayout.setOnRefreshListener { getLog() }
        // colors of the little spinning circle
        val color = ContextCompat.getColor(requireContext(), R.color.myAccentColor)
        swipeRefreshLayout.setColorSchemeColors(color, color, color)

        // init recyclerview
        rvEvents = view.findViewById(R.id.rvNotifications)
        // item decoration is trim lines between list items
        rvEvents.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        // use a linear layout manager
        rvEvents.layoutManager = LinearLayoutManager(context)

        btnAddEvent = view.findViewById(R.id.btnAddToLog)

        // if user is looking at someone elses profile, don't let them bring up the Add Report flow
        if (userId != FirebaseAuth.getInstance().currentUser?.uid) {
            // When nobody is signed in the uid is null, which never equals the non-null userId, so
            // the button is also hidden then.
            btnAddEvent.visibility = View.GONE
        }

        // add btn
        btnAddEvent.setOnClickListener {
            if (FirebaseAuth.getInstance().currentUser != null) {

                // free accounts are limited in the number of log entries, paid is unlimited
                var sharedPref = lifecycleActivity?.getSharedPreferences(
                    App.PREF_LOCATION, Context.MODE_PRIVATE
                )!!
                // The account level is read at tap time and defaults to 0 when the key was never
                // written. Values below AccountType.SPIN.value count as free.
                val accountValue = sharedPref.getInt(App.PREF_KEY_ACCOUNT_VALUE, 0)

                // The upsell appears only when both conditions hold: the loaded list has reached
                // 1000 * 10000 entries and the account is free. For example, a free account with 5
                // entries goes straight to the add screen.
                if (eventsList.size >= 1000 * 10000 && accountValue < AccountType.SPIN.value) {
                    showUpsellDialog()
                } else {
                    showAddEventOptions()
                }
            } else {

                // Signed-out users get a prompt that cannot be cancelled by tapping outside it. OK
                // sends them to onboarding, and Not Now only dismisses it.
                val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
                builder.setMessage("Log in or create an account to keep track of your food journey")
                    .setTitle("Account Required")
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, _ ->
                        val intent = Intent(context, OnboardingActivity::class.java)
                        lifecycleActivity?.startActivity(intent)
                    }
                    .setNegativeButton("Not Now") { dialog, _ -> }
                val alert = builder.create()
                alert.show()
            }
        }

        // alternate view when no reports exist
        tvLogEmpty = view.findViewById(R.id.tvNotificationsEmpty)

        return view
    }

    override fun onResume() {
        super.onResume()
        getLog()
    }

    private fun getLog() {

        var sharedPref = lifecycleActivity?.getSharedPreferences(
            App.PREF_LOCATION, Context.MODE_PRIVATE
        )!!
        // Read once per load, and the same value decides both the entry cap and whether the
        // adapter shows ads.
        val accountValue = sharedPref.getInt(App.PREF_KEY_ACCOUNT_VALUE, 0)

        // The spinner is turned off again when the query below completes.
        swipeRefreshLayout.isRefreshing = true

        // Hidden until a new adapter is bound or the query fails. On an empty result it stays
        // hidden and only the empty view is shown.
        rvEvents.visibility = View.GONE

        val currentUser = FirebaseAuth.getInstance().currentUser
        // Without a signed-in user the host activity is replaced by onboarding and no query runs.
        if (currentUser == null) {
            // user at this point should have already been redirected to onboarding
            // but don't bother trying to load anything, let that happen
            val intent = Intent(context, OnboardingActivity::class.java)
            lifecycleActivity!!.startActivity(intent)
            lifecycleActivity!!.finish()
        }

        // get log
        if (currentUser != null) {
            val db = FirebaseFirestore.getInstance()
            // Fetches every event for the profile being viewed, which need not be the signed-in
            // user's.
            db.collection("events")
                .whereEqualTo("userid", userId)
                .get()
                .addOnCompleteListener(OnCompleteListener<QuerySnapshot> { task ->
                    if (task.isSuccessful) {
                        // An empty result only shows the empty view; eventsList and any existing
                        // adapter are left unchanged.
                        if (task.result!!.isEmpty) {
                            // no event
                            tvLogEmpty.visibility = View.VISIBLE
                            swipeRefreshLayout.isRefreshing = false
                        } else {
                            // events found; hide the empty view
                            if (tvLogEmpty.visibility == View.VISIBLE) {
                                tvLogEmpty.visibility = View.GONE
                            }

                            // Clearing before refilling keeps repeated refreshes from duplicating
                            // entries.
                            eventsList.clear()

                            for (doc in task.result!!) {
                                // create a log entry for each document in the user's
                                // log collection
                                try {
                                    // imageurl is optional and falls back to an empty string. By
                                    // contrast, userid, type, description and timeofday use !!,
                                    // which throws NullPointerException when a field is missing.
                                    var imageUrl: String = ""
                                    if (doc.getString("imageurl") != null) {
                                        imageUrl = doc.getString("imageurl")!!
                                    }
                                    val event = Event(
                                        userid = doc.getString("userid")!!,
                                        type = doc.getString("type")!!,
                                        description = doc.getString("description")!!,
                                        date = doc.getLong("date"),
                                        timeofDay = doc.getString("timeofday")!!,
                                        imageurl = imageUrl
                                    )

                                    // V IMPORTANT!!!
                                    // need doc id for clicking on a single item
                                    event.id = doc.id

                                    // Free accounts keep adding entries while the list holds at
                                    // most 1000 * 10000; other accounts add every document that
                                    // parses.
                                    if (accountValue < AccountType.SPIN.value) {
                                        if (eventsList.size <= 1000 * 10000) {
                                            eventsList.add(event)
                                        }
                                    } else {
                                        eventsList.add(event)
                                    }

                                } catch (e: NullPointerException) {
                                    // A document lacking a required field is logged and skipped
                                    // rather than aborting the whole load.
                                    Log.w("BUTTER", "Event ${doc.id} lacks a field it needs and is not listed", e)
                                }
                            }

                            // sort, then reverse into descending order
                            eventsList.sort()
                            // sort() relies on Event being Comparable. Reversing the ascending
                            // result gives descending order, so A < B < C ends up as C, B, A.
                            eventsList.reverse()

                            var showAds = false
                            // Ads are shown exactly when the account counts as free under the same
                            // SPIN threshold used for the cap.
                            if (accountValue < AccountType.SPIN.value) {
                                showAds = true
                            }
                            // When parentActivity is null, no adapter is bound, and the list stays
                            // hidden with the spinner still running.
                            if (parentActivity != null) {
                                // set the adapter
                                logAdapter = LogAdapter(parentActivity, eventsList, showAds)
                                // A new adapter is created on every load, so the click listener
                                // has to be set again each time.
                                logAdapter.setClickListener(this)
                                rvEvents.adapter = logAdapter
                                rvEvents.visibility = View.VISIBLE
                                swipeRefreshLayout.isRefreshing = false
                            }
                        }
                    } else {
                        // The query failed: stop the spinner, show the list again and say so.
                        swipeRefreshLayout.isRefreshing = false
                        // Showing the list again brings back the previous adapter's rows, if one
                        // was bound earlier.
                        rvEvents.visibility = View.VISIBLE
                        context?.let { Toast.makeText(it, "An error occurred, please try again.", Toast.LENGTH_LONG).show() }
                    }
                })
        }
    }

    fun showUpsellDialog() {

        // The content view is passed only so the inflated layout gets layout params; it is not
        // attached, since attachToRoot is false.
        val viewGroup: ViewGroup = lifecycleActivity!!.findViewById(android.R.id.content)

        // Show dialog
        val dialogView: View =
            LayoutInflater.from(context).inflate(R.layout.upsell_dialog, viewGroup, false)
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val tvTitle: TextView = dialogView.findViewById(R.id.tvUpsellDialogTitle)
        val tvMessage: TextView = dialogView.findViewById(R.id.tvUpsellDialogMessage)
        val btnUpgrade: Button = dialogView.findViewById(R.id.btnUpgrade)

        // Starts UpgradeActivity from the fragment. The dialog itself is not dismissed by this
        // listener.
        btnUpgrade.setOnClickListener {
            val intent = Intent(lifecycleActivity, UpgradeActivity::class.java)
            startActivity(intent)
        }

        tvTitle.text = "Free Log Limit Reached"
        tvMessage.text = "Please upgrade to enjoy unlimited journaling! "

        builder.setView(dialogView)
        builder.show()
    }

    // open the add event screen
    fun showAddEventOptions() {
        val intent = Intent(lifecycleActivity, AddEventActivity::class.java)
        // Every add from this screen passes the same fixed EVENT_TYPE extra.
        intent.putExtra("EVENT_TYPE", "wolf")
        startActivity(intent)
    }

    // handle row click
    override fun onItemClick(view: View, position: Int) {
        val intent = Intent(lifecycleActivity, ProgressDetailActivity::class.java)
        // position indexes eventsList, which matches the adapter's rows because the adapter is
        // built from this list after sorting. The id comes from the document id that getLog set on
        // each Event.
        intent.putExtra("EVENT_ID", eventsList[position].id)
        // Passes along whose profile is being viewed, not the signed-in uid.
        intent.putExtra("userid", userId)
        startActivity(intent)
    }

    /**
     * simple text item whose string form is its text
     */
    class Item(val text: String) {
        /**
         * Returns the text unchanged, so converting an Item to a string yields exactly its text.
         */
        override fun toString(): String {
            return text
        }
    }
}
