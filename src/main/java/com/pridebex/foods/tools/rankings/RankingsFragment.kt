/*
 * Shows a ranked list of rated users ("wavers") read from Firestore, and opens a user's profile
 * when a row is tapped. onCreate builds an adapter over the empty shared waversList. onCreateView
 * wires up the RecyclerView and spinner, and onViewCreated then starts the query, so the views
 * exist before any result can arrive. The success callback fills waversList, swaps in a fresh
 * adapter over it and hides the spinner, while a failure only hides the spinner and shows a toast.
 * Taps come back through onItemClick, which reads the tapped row's id from the current adapter.
 */
package com.pridebex.foods.tools.rankings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pridebex.foods.R
import com.pridebex.foods.model.Waver
import com.pridebex.foods.profile.ProfileActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class RankingsFragment : Fragment(), RankingsAdapter.ItemClickListener {
    lateinit var rvWavers: RecyclerView
    lateinit var pbLoading: ProgressBar
    /**
     * Shared by both adapters built in this class; getWavers clears and refills this same list in
     * place.
     */
    var waversList: ArrayList<Waver> = ArrayList()
    lateinit var searchView: SearchView
    lateinit var rankingsAdapter: RankingsAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getWavers()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.title = "Top Foodies"
        rankingsAdapter = RankingsAdapter(context!!, waversList)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_rankings, container, false) as RelativeLayout
        rvWavers = rootView.findViewById(R.id.rvWavers)
        rvWavers.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        rvWavers.layoutManager = LinearLayoutManager(context)
        rvWavers.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL))
        pbLoading = rootView.findViewById(R.id.pbLoading)
        return  rootView
    }

    /**
     * The query keeps only documents with an averageRating of at least 3 and returns them highest
     * first, so averages 4.5, 2.9 and 3.2 come back as 4.5 then 3.2; the loop adds them in that
     * order, so the list shows them that way.
     */
    private fun getWavers() {

        // Emptying the list first keeps a second call, such as when the view is recreated, from
        // listing the same users twice.
        waversList.clear()
        val db = FirebaseFirestore.getInstance()

        db.collection("wavers")
            .whereGreaterThanOrEqualTo("averageRating", 3)
            .orderBy("averageRating", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { result ->
                for (document in result) {
                    val waver = Waver()
                    waver.id = document.id
                    // numberOfRatings is the length of the stored list, so a list of five ratings
                    // counts 5 and passes the more-than-three check below; without the field it
                    // keeps whatever value Waver starts with.
                    if (document.get("ratings_received") != null) {
                        waver.ratings = document.get("ratings_received") as ArrayList<Number>
                        waver.numberOfRatings = waver.ratings.size
                    }

                    if (document.get("imageUrl") != null)
                        waver.imageUrl = document.getString("imageUrl") as String

                    // Names are copied only when both are present, so a document with just one of
                    // them leaves both as Waver sets them.
                    if (document.get("firstName") != null && document.get("lastName") != null) {
                        waver.lastName = document.get("lastName") as String
                        waver.firstName = document.get("firstName") as String
                    }
                    if (document.get("userName") != null)
                        waver.username = document.get("userName") as String

                    if (document.get("accountType") != null) {
                        waver.accountType = document.get("accountType") as String
                    }
                    if (document.get("averageRating") != null)
                        waver.rateAverage = document.get("averageRating") as Double
                    // Listed only with an image, a username other than "pridebex", and at least 4
                    // ratings.
                    if (waver.imageUrl?.isNotEmpty()!! && waver.username != "pridebex" && waver.username?.isNotEmpty()!! && waver.numberOfRatings > 3)
                        waversList.add(waver)

                }
                // The query finishes asynchronously, and this guard skips touching the views and
                // context if the fragment is no longer attached by then.
                if (isAdded) {
                    rankingsAdapter = RankingsAdapter(context, waversList)
                    rvWavers.adapter = rankingsAdapter
                    rankingsAdapter.setClickListener(this)
                    pbLoading.visibility = View.GONE
                }

            }
            .addOnFailureListener {
                // A failed query stops the spinner and says so.
                if (isAdded) {
                    pbLoading.visibility = View.GONE
                    Toast.makeText(context, "An error occurred, please try again.", Toast.LENGTH_LONG).show()
                }
            }
    }



    override fun onItemClick(view: View, position: Int) {
        // Ignores a tap when the adapter holds no rows.
        if (rankingsAdapter.itemCount > 0) {
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra("profile_id", rankingsAdapter.getID(position))
            context?.startActivity(intent)
        }

    }
}
