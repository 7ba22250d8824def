/*
 * Builds a three-column grid that mixes recent photo posts from the Firestore "post" collection
 * with entries from the "explore" collection, and opens a matching screen when a cell is tapped.
 * onCreateView sets up the grid and spinner, then onViewCreated starts getPosts. Its success
 * handler fills the shared videoCategoryList and then chains into getCategories, which appends the
 * explore entries, shuffles the combined list and attaches the adapter. Taps read back from that
 * same list by position and branch on each entry's type. An interstitial ad is loaded in onCreate,
 * and showInterstitial shows it only when a stored account value is zero.
 */
package com.pridebex.foods.swim

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.pridebex.foods.BaseFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pridebex.foods.R
import com.pridebex.foods.comments.AddCommentActivity
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Post
import com.pridebex.foods.providers.youtube.player.YouTubePlayerActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import unnamed.GridSpacingItemDecoration

class SwimFragment : BaseFragment(), SwimAdapter.ItemClickListener {
    lateinit var videoCategoryRecyclerView: RecyclerView
    /**
     * Both loaders append here, and onItemClick indexes it by adapter position, so the adapter and
     * this list must keep the same order.
     */
    var videoCategoryList = ArrayList<Swim>()
    lateinit var swimAdapter: SwimAdapter
    lateinit var pbLoading: ProgressBar
    var playlist = ""
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Starts at -1, goes back to 0 after an ad is shown, and goes up by one each time
     * showInterstitial finds no loaded ad.
     */
    private var interstitialCount = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adRequest = AdRequest.Builder().build()
        // The ad loads once per fragment creation; on failure mInterstitialAd stays null, so
        // showInterstitial only counts.
        InterstitialAd.load(requireContext(), resources.getString(R.string.swim_interstitial_id),
                adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getPosts()
    }

    fun showInterstitial() {
        // With no context the value is null rather than 0, so nothing is shown; a missing key
        // reads as 0, so the ad is shown.
        val sharedPreferences = context?.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        val value = sharedPreferences?.getInt(App.PREF_KEY_ACCOUNT_VALUE, 0)
        if (value == 0) {
            if (mInterstitialAd != null) {
                mInterstitialAd!!.show(requireActivity())
                interstitialCount = 0
            } else {
                interstitialCount++
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val masterView = inflater.inflate(R.layout.fragment_swim, container, false)
        videoCategoryRecyclerView = masterView.findViewById(R.id.recyclerview_video_category)
        // The span count 3 here matches the layout manager's span below.
        videoCategoryRecyclerView.addItemDecoration(GridSpacingItemDecoration(3, resources.getDimensionPixelSize(R.dimen.recycler_view_item_width), false))
        videoCategoryRecyclerView.layoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false)
        pbLoading = masterView.findViewById(R.id.pbLoading)
        return masterView
    }

    private fun getPosts() {
        // A recreated view loads the grid again, so the entries of the last one go first.
        videoCategoryList.clear()
        // Newest posts first, capped at 100 documents.
        FirebaseFirestore.getInstance().collection("post")
                .orderBy("postDate", Query.Direction.DESCENDING)
                .limit(100)
                .get()
                .addOnSuccessListener { queryDocumentSnapshots ->
                    for (snapshot in queryDocumentSnapshots) {
                        // A NullPointerException while reading one document drops just that
                        // document, and the loop goes on with the next one.
                        try {
                            val post = Post()
                            post.profile = snapshot.getString("profileId") as String
                            // A missing profile image becomes an empty string instead of null.
                            if (snapshot.getString("profileImageUrl") != null) post.profileImageUrl = snapshot.getString("profileImageUrl") else post.profileImageUrl = ""
                            post.imageUrl = snapshot.getString("imageUrl") as String
                            post.caption = snapshot.getString("caption") as String
                            post.id = snapshot.id
                            post.lastName = snapshot["lastName"] as String?
                            post.firstName = snapshot["firstName"] as String?
                            post.userName = snapshot["userName"] as String?
                            if (snapshot["receiverToken"] != null) post.receiverToken = snapshot["receiverToken"] as String
                            // Posts without a type count as "photo", so they still reach the grid.
                            if (snapshot["type"] != null) post.type = snapshot["type"] as String else post.type = "photo"
                            if (snapshot["rates_array_integers"] != null) {
                                post.ratings = snapshot["rates_array_integers"] as ArrayList<Number>
                            }
                            // Only a Timestamp value is formatted, as full month name, two-digit
                            // day and four-digit year. Any other value leaves post.date untouched.
                            if (snapshot["postDate"] is Timestamp) {
                                val timestamp = snapshot["postDate"] as Timestamp?
                                if (timestamp == null) post.date = "" else {
                                    try {
                                        val date = timestamp.toDate()
                                        post.date = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(date)
                                    } catch (ignored: Exception) {
                                    }
                                }
                            }
                            // Only photo posts whose imageUrl lacks "asset" become grid entries.
                            // They are tagged "post" so onItemClick opens the comment screen for
                            // them.
                            if (!post.imageUrl.contains("asset")) {
                                val swim = Swim()
                                if (post.type == "photo") {
                                    swim.id = post.id
                                    swim.imageurl = post.imageUrl
                                    swim.link = ""
                                    swim.type = "post"
                                    swim.post = post
                                    videoCategoryList.add(swim)
                                }
                            }
                        } catch (ignored: NullPointerException) {
                        }
                    }
                    // Explore entries load only after the posts succeed. If the posts query fails,
                    // no categories are fetched and no adapter is set.
                    getCategories()
                    pbLoading.visibility = View.GONE
                }
                .addOnFailureListener { e -> pbLoading.visibility = View.GONE }
    }

    private fun getCategories() {
        // Each field is copied only when present, so a missing one keeps the Swim default.
        FirebaseFirestore.getInstance().collection("explore").limit(100).get().addOnSuccessListener { queryDocumentSnapshots ->
            for (snapshot in queryDocumentSnapshots) {
                val swim = Swim()
                if (snapshot.get("imageurl") != null) swim.imageurl = snapshot.getString("imageurl") as String
                if (snapshot.get("type") != null) swim.type = snapshot.get("type") as String
                if (snapshot.get("id") != null) swim.id = snapshot.get("id") as String
                if (snapshot.get("link") != null) swim.link = snapshot.get("link") as String
                videoCategoryList.add(swim)
            }
            // The callback may arrive after the fragment is detached. The adapter needs the
            // context, so it is built only while attached.
            if (isAdded) {
                // Shuffling happens before the adapter is built, so posts and explore entries are
                // mixed and the positions still match the list.
                Collections.shuffle(videoCategoryList)
                swimAdapter = SwimAdapter(context, videoCategoryList)
                videoCategoryRecyclerView.adapter = swimAdapter
                swimAdapter.setClickListener(this)
            }
            pbLoading.visibility = View.GONE
        }
                .addOnFailureListener { pbLoading.visibility = View.GONE }
    }

    override fun onItemClick(view: View, position: Int) {
        // Passes the post itself plus whether its id is already in the app-wide ratings and likes
        // collections.
        if (videoCategoryList[position].type == "post") {
            val intent = Intent(context, AddCommentActivity::class.java)
            intent.putExtra("post", videoCategoryList[position].post)
            intent.putExtra("hasRatedPost", App.ratings.contains(videoCategoryList[position].id))
            intent.putExtra("hasLikedPost", App.likes.contains(videoCategoryList[position].id))
            lifecycleActivity?.startActivity(intent)
        }
        // For video entries the id is the player's video_id. NO_HISTORY keeps the player off the
        // back stack.
        if (videoCategoryList[position].type == "video") {
            val intent = Intent(lifecycleActivity, YouTubePlayerActivity::class.java)
            intent.putExtra("video_id", videoCategoryList[position].id)
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            startActivity(intent)
        }
        // Link entries open their URL in whatever app handles ACTION_VIEW. Entries of any other
        // type do nothing.
        if (videoCategoryList[position].type == "link") {
            val url = videoCategoryList[position].link
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }
}
