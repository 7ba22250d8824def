/*
 * Shows battles read from the Firestore "battle" collection in a list with two tabs, and writes
 * the signed-in member's win-loss record to their "wavers" document. On each onResume, getBattles
 * resets to the first tab and clears the three shared lists. It then runs a newest-first query;
 * its callback fills allBattles and myBattles, sends the record through syncBattleRecord and binds
 * a fresh adapter. Tab changes rebind the adapter to one of those lists, and onItemClick reads the
 * same list by position, so the adapter and the lookup must stay on the same list. An interstitial
 * ad is loaded once in onCreate and shown by showInterstitial.
 */
package com.pridebex.foods.battle

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.pridebex.foods.BaseFragment
import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Battle
import com.pridebex.foods.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

/**
 * Acts as its own item click listener: each adapter it builds is handed this fragment, so taps on
 * rows reach onItemClick.
 */
class BattleFragment : BaseFragment(), BattleAdapter.ItemClickListener {

    /**
     * Bound to the adapter after a load; it is refilled as a copy of allBattles in the same order,
     * which keeps its positions in line with allBattles for the first tab.
     */
    private lateinit var battlesList: MutableList<Battle>
    /**
     * Accepted battles only, newest first; the first tab shows them and onItemClick indexes into
     * them there.
     */
    private lateinit var allBattles: MutableList<Battle>
    /**
     * Battles where the signed-in member is sender or receiver, accepted or not; backs the second
     * tab.
     */
    private lateinit var myBattles: MutableList<Battle>
    private lateinit var rvBattles: RecyclerView
    private lateinit var battlesAdapter: BattleAdapter
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    /**
     * Null until the load started in onCreate succeeds, and it stays null if loading fails.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Starts at -1, is reset to 0 when an ad is shown and goes up by one each time
     * showInterstitial finds no ad ready.
     */
    private var interstitialCount: Int = -1

    override fun onResume() {
        super.onResume()
        // Reloads on every return to the screen; it relies on onCreateView having set tabLayout
        // and rvBattles, which the fragment lifecycle does before onResume.
        getBattles()

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lists are created once here and afterwards only cleared and refilled, so adapters
        // that wrap them keep seeing the same instances.
        allBattles = ArrayList()
        battlesList = ArrayList()
        myBattles = ArrayList()

        lifecycleActivity?.let {
            it.setTitle("Wave Battles")
        }

        // The ad unit comes from a string resource; the load is asynchronous and its callback only
        // stores the ad.
        val adUnitId = resources.getString(R.string.battles_interstitial_id)

        var adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            requireContext(),
            adUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {

                // A failed load is ignored, so mInterstitialAd stays null and showInterstitial
                // counts a miss instead.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                }

                override fun onAdLoaded(myAd: InterstitialAd) {
                    mInterstitialAd = myAd
                }
            })

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: RelativeLayout = inflater.inflate(R.layout.fragment_battles, container, false) as RelativeLayout

        rvBattles = view.findViewById(R.id.rvBattles)
        // context!! expects the fragment to be attached, which holds while its view is being
        // created.
        rvBattles.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        rvBattles.layoutManager = LinearLayoutManager(context)

        tabLayout = view.findViewById(R.id.tabLayout)
        viewPager = view.findViewById(R.id.viewPager)

        // Tab order matters: position 0 maps to allBattles and position 1 to myBattles, both here
        // and in onItemClick.
        tabLayout.addTab(tabLayout.newTab().setText("All Battles"))
        tabLayout.addTab(tabLayout.newTab().setText("My Battles"))
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // A new adapter is built on each switch instead of swapping data; it wraps a list
            // shared with the fragment, so the clears in getBattles also empty what it shows.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 1) {
                    battlesAdapter = BattleAdapter(parentActivity, myBattles)
                    battlesAdapter.setClickListener(this@BattleFragment)
                    rvBattles.adapter = battlesAdapter
                } else {
                    battlesAdapter = BattleAdapter(parentActivity, allBattles)
                    battlesAdapter.setClickListener(this@BattleFragment)
                    rvBattles.adapter = battlesAdapter
                }
            }


        })

        return view
    }

    /**
     * Everything after the query runs in the completion callback, so the lists stay empty until it
     * fires.
     */
    private fun getBattles() {

        var wins = 0
        var losses = 0
        var battleRecord = ""
        // Returning to the first tab before loading means the adapter built in the callback
        // matches the tab onItemClick checks.
        tabLayout.selectTab(tabLayout.getTabAt(0))
        // Hidden until the callback rebuilds the adapter, so no stale rows show during the load.
        rvBattles.visibility = View.GONE
        battlesList.clear()
        myBattles.clear()
        allBattles.clear()

        val db = FirebaseFirestore.getInstance()

        // Newest battles first by createdAt; every list position below follows this order.
        val docRef = db.collection("battle").orderBy("createdAt", Query.Direction.DESCENDING)

        docRef.get().addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {

            override fun onComplete(task: Task<QuerySnapshot>) {

                // A failed query has no result to read: the user is told instead.
                if (!task.isSuccessful) {
                    Toast.makeText(parentActivity, "An error occurred, please try again.", Toast.LENGTH_LONG).show()
                    return
                }
                // Each required field is cast to a non-null type; a missing one makes the cast
                // throw NullPointerException, the catch skips that document and the rest still
                // load.
                for (document in task.result!!) {
                    try {
                        val battle = Battle()
                        battle.id = document.id
                        battle.senderPhotoUrl = document.get("senderPhotoUrl") as String
                        battle.senderProfile = document.get("senderProfile") as String
                        battle.senderName = document.get("senderUserName") as String
                        battle.receiverPhotoUrl = document.get("receiverPhotoUrl") as String
                        battle.receiverProfile = document.get("receiverProfile") as String
                        battle.receiverName = document.get("receiverUserName") as String
                        battle.isAccepted = document.get("isAccepted") as Boolean
                        battle.isActive = document.get("isActive") as Boolean
                        battle.threshold = document.get("threshold") as Long
                        battle.type = document.get("type") as String
                        battle.senderToken = document.get("senderToken") as String
                        battle.receiverToken = document.get("receiverToken") as String
                        // The vote lists are optional: an absent field leaves the Battle default
                        // in place, and the size comparisons below read whichever is there.
                        if (document.get("votes") != null)
                            battle.votes = document.get("votes") as ArrayList<String>
                        if (document.get("voters") != null)
                            battle.voters = document.get("voters") as ArrayList<String>
                        if (document.get("senderVotes") != null)
                            battle.senderVotes = document.get("senderVotes") as ArrayList<String>
                        if (document.get("receiverVotes") != null)
                            battle.receiverVotes = document.get("receiverVotes") as ArrayList<String>
                        // Only accepted battles reach allBattles and count towards wins and
                        // losses; the member's own battles reach myBattles accepted or not.
                        if (battle.isAccepted) {
                            allBattles.add(battle)
                            if (battle.senderProfile == FirebaseAuth.getInstance().uid) {
                                // A tie counts as a loss: 3 sender votes against 3 receiver votes
                                // gives losses++, while 4 against 2 gives wins++.
                                if (battle.senderVotes.size > battle.receiverVotes.size) {
                                    wins++
                                } else {
                                    losses++
                                }
                            }

                            if (battle.receiverProfile == FirebaseAuth.getInstance().uid) {
                                if (battle.receiverVotes.size > battle.senderVotes.size) {
                                    wins++
                                } else {
                                    losses++
                                }
                            }
                        }

                        // Requires a signed-in user; the two sides compare against the uid read
                        // through different calls.
                        if (FirebaseAuth.getInstance().currentUser != null && (battle.senderProfile == FirebaseAuth.getInstance().uid || battle.receiverProfile == FirebaseAuth.getInstance().currentUser?.uid)) {
                            myBattles.add(battle)
                        }
                        battlesList.add(battle)
                    } catch (e: NullPointerException) {
                    }
                }
                // Formats the tally as wins, a spaced dash, then losses, so 2 wins and 1 loss
                // gives "2 - 1".
                battleRecord = wins.toString() + " - " + losses.toString()
                syncBattleRecord(battleRecord)

                // The callback can fire after the fragment has left its activity, and this check
                // skips the rebinding then. battlesList held every parsed battle and is refilled
                // from allBattles, so it ends with accepted ones only.
                if (parentActivity != null) {
                    battlesList.clear()
                    battlesList.addAll(allBattles)
                    battlesAdapter = BattleAdapter(parentActivity, battlesList)
                    battlesAdapter.setClickListener(this@BattleFragment)
                    rvBattles.adapter = battlesAdapter
                    rvBattles.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Writes the record to the battleRecord field of the member's wavers document; Firestore's
     * update only changes an existing document, so a missing one ends in the failure listener,
     * which just logs.
     */
    fun syncBattleRecord(battleRecord: String) {

        if (FirebaseAuth.getInstance().uid != null) {

            val db = FirebaseFirestore.getInstance()
            val waverRef = db.collection("wavers").document(FirebaseAuth.getInstance().currentUser!!.uid)

            waverRef.update("battleRecord", battleRecord)
                .addOnSuccessListener {
                    Log.d("BUTTER", "ITEM ADDED")
                }
                .addOnFailureListener {
                    Log.d("BUTTER", "FAILED ADDING ITEM LIKE")
                }
        }
    }

    /**
     * position is read from allBattles on the first tab and myBattles on the second; this matches
     * the rows because the first-tab adapter wraps battlesList, a same-order copy of allBattles.
     */
    override fun onItemClick(view: View?, position: Int) {

        if (tabLayout.selectedTabPosition == 0) {

            val intent = Intent(context, BattleDetailActivity::class.java)
            intent.putExtra("BATTLE", allBattles.get(position))
            startActivity(intent)
        } else {

            // A battle of the member's that is not accepted yet opens the accept screen; accepted
            // ones open the detail screen as on the first tab.
            if (!myBattles.get(position).isAccepted) {
                val intent = Intent(context, AcceptBattleActivity::class.java)
                intent.putExtra("BATTLE", myBattles.get(position))
                startActivity(intent)
            } else {
                val intent = Intent(context, BattleDetailActivity::class.java)
                intent.putExtra("BATTLE", myBattles.get(position))
                startActivity(intent)
            }
        }
    }

    fun showInterstitial() {
        // Show the ad for accounts without the no-ads flag if it's loaded; otherwise count the miss.
        val prefs: SharedPreferences = lifecycleActivity?.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
            ?: return

        // Any stored value other than 0 marks a no-ads account and skips both the show and the
        // count.
        val isNoAdsAcct: Int = prefs.getInt(App.PREF_KEY_ACCOUNT_VALUE, 0)

        if (isNoAdsAcct == 0) {
            if (mInterstitialAd != null) {
                // show needs the host activity; a shown ad restarts the miss count at 0.
                mInterstitialAd!!.show(requireActivity())
                interstitialCount = 0
            } else {
                interstitialCount++
            }
        }
    }

    /**
     * Same query, list resets and parsing as getBattles, except that senderToken and receiverToken
     * are not read and accepted battles feed profilesToUpdate instead of a tally.
     */
    private fun getBattlesToUpdate() {
        var wins = 0
        var losses = 0
        var battleRecord = ""
        val profilesToUpdate = ArrayList<String>()
        tabLayout.selectTab(tabLayout.getTabAt(0))
        rvBattles.visibility = View.GONE
        battlesList.clear()
        myBattles.clear()
        allBattles.clear()

        val db = FirebaseFirestore.getInstance()

        val docRef = db.collection("battle").orderBy("createdAt", Query.Direction.DESCENDING)

        docRef.get().addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {

            override fun onComplete(task: Task<QuerySnapshot>) {

                // A failed query has no result to read: the user is told instead.
                if (!task.isSuccessful) {
                    Toast.makeText(parentActivity, "An error occurred, please try again.", Toast.LENGTH_LONG).show()
                    return
                }
                for (document in task.result!!) {
                    try {
                        val battle = Battle()
                        battle.id = document.id
                        battle.senderPhotoUrl = document.get("senderPhotoUrl") as String
                        battle.senderProfile = document.get("senderProfile") as String
                        battle.senderName = document.get("senderUserName") as String
                        battle.receiverPhotoUrl = document.get("receiverPhotoUrl") as String
                        battle.receiverProfile = document.get("receiverProfile") as String
                        battle.receiverName = document.get("receiverUserName") as String
                        battle.isAccepted = document.get("isAccepted") as Boolean
                        battle.isActive = document.get("isActive") as Boolean
                        battle.threshold = document.get("threshold") as Long
                        battle.type = document.get("type") as String
                        if (document.get("votes") != null)
                            battle.votes = document.get("votes") as ArrayList<String>
                        if (document.get("voters") != null)
                            battle.voters = document.get("voters") as ArrayList<String>
                        if (document.get("senderVotes") != null)
                            battle.senderVotes = document.get("senderVotes") as ArrayList<String>
                        if (document.get("receiverVotes") != null)
                            battle.receiverVotes = document.get("receiverVotes") as ArrayList<String>
                        if (battle.isAccepted) {
                            allBattles.add(battle)
                            // Both sides of each accepted battle are added, so a member in several
                            // battles appears several times.
                            profilesToUpdate.add(battle.senderProfile)
                            profilesToUpdate.add(battle.receiverProfile)
                        }
                        battlesList.add(battle)
                    } catch (e: NullPointerException) {
                    }
                }

                battleRecord = wins.toString() + " - " + losses.toString()
                // Passes the string to syncBattleRecordsToUpdate, which writes it to the signed-in
                // member's own document.
                syncBattleRecordsToUpdate(battleRecord)

                // Same guard and rebinding as in getBattles: only accepted battles end up in the
                // shown list.
                if (parentActivity != null) {
                    battlesList.clear()
                    battlesList.addAll(allBattles)
                    battlesAdapter = BattleAdapter(parentActivity, battlesList)
                    battlesAdapter.setClickListener(this@BattleFragment)
                    rvBattles.adapter = battlesAdapter
                    rvBattles.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Same effect as syncBattleRecord: one update of battleRecord on the current member's wavers
     * document, with the outcome only logged.
     */
    fun syncBattleRecordsToUpdate(battleRecord: String) {
        if (FirebaseAuth.getInstance().uid != null) {

            val db = FirebaseFirestore.getInstance()
            val waverRef = db.collection("wavers").document(FirebaseAuth.getInstance().currentUser!!.uid)

            waverRef.update("battleRecord", battleRecord)
                .addOnSuccessListener {
                    Log.d("BUTTER", "ITEM ADDED")
                }
                .addOnFailureListener {
                    Log.d("BUTTER", "FAILED ADDING ITEM LIKE")
                }
        }
    }
}
