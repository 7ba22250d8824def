/*
 * Shows the home feed of posts from Firestore, with an optional header of top-rated photo posts,
 * and plays or pauses video rows as the list scrolls or the screen is hidden. A refresh from
 * swipe, dialog, menu or MainActivity goes through refreshHome into getLikes. getLikes first
 * reloads the signed-in user's likes, ratings, following and blocked lists, then hands off to
 * getAllPosts or getPersonalizedPosts according to filterType. Both loaders rebuild postsList and
 * a new adapter, and they skip blocked profiles and posts. Only getAllPosts adds the header, so
 * headerRows decides how list indexes map to adapter positions in the video code.
 */
package com.pridebex.foods.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pridebex.foods.BaseFragment
import com.pridebex.foods.R
import com.pridebex.foods.comments.AddCommentActivity
import com.pridebex.foods.model.Post
import com.pridebex.foods.model.Waver
import com.pridebex.foods.notifications.NotificationsActivity
import com.pridebex.foods.profile.PostsAdapter
import com.pridebex.foods.profile.PostsViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Acts as the click listener for the top wavers header and as the HomeRefreshListener that
 * MainActivity calls to reload the feed.
 */
class HomeFragment : BaseFragment(), TopWaversAdapter.ItemClickListener, HomeRefreshListener {

    /**
     * Both adapters are created again on every load, so older instances are dropped each time.
     */
    lateinit var topWaversAdapter: TopWaversAdapter
    lateinit var postsAdapter: PostsAdapter
    /**
     * Rows of the feed in display order. Index i matches adapter position i plus headerRows, which
     * the scroll listener and pauseAllVideoPlayback rely on.
     */
    var postsList = ArrayList<Post>()
    /**
     * Either "all" or "following". It persists across refreshes, so getLikes keeps reloading the
     * feed the user last picked.
     */
    var filterType: String = "all"

    lateinit var rvPosts: RecyclerView
    lateinit var layout: SwipeRefreshLayout
    /**
     * Holds posts rather than wavers. getAllPosts fills it with highly rated photo posts, and
     * onItemClick indexes it by header position.
     */
    var topWaversList = ArrayList<Post>()
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Profile ids used as the Following feed's fallback when there is no user or the user follows
     * nobody.
     */
    var topWaverIds = ArrayList<String>()

    /**
     * Post ids the user has liked; the next line holds the ones rated. getLikes replaces both, and
     * they are passed to every PostsAdapter.
     */
    var likesList = ArrayList<String>()
    var ratingsList = ArrayList<String>()
    var following = ArrayList<String>()
    var blocked = ArrayList<String>()
    var profilesToUpdate = ArrayList<String>()
    var ratingsForThisProfile = ArrayList<Double>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_home_linear, container, false)
        // Without this flag the framework would not call onCreateOptionsMenu, and the filter and
        // notifications items would not appear.
        setHasOptionsMenu(true)
        rvPosts = v.findViewById(R.id.rvPosts)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rvPosts.isNestedScrollingEnabled = false
        rvPosts.layoutManager = layoutManager
        // Autoplays the first fully visible row when it is a video and scrolling changes state.
        rvPosts.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Adapter position 0 holds the top wavers header in the concatenated list, so one
                // is subtracted to get a postsList index; the Following list has no header. A value
                // of -1 (nothing fully visible) stays negative and is skipped by the check below.
                val viewCenter = layoutManager.findFirstCompletelyVisibleItemPosition().minus(headerRows)
                if(viewCenter >= 0){
                    try{
                        // For example, in the "all" feed the first fully visible position 3 checks
                        // postsList[2] and plays the holder at adapter position 3. Any failure to
                        // find or cast that holder is swallowed, so playback is simply left
                        // unchanged.
                        if (postsList[viewCenter].type == "video") {
                            val holder = rvPosts.findViewHolderForAdapterPosition(viewCenter + headerRows) as PostsViewHolder
                            if (!holder.player.isPlaying) {
                                holder.player.play()
                            }
                        }
                    }catch (e: Exception){}
                }
            }

        })

        layout = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val accentColor = ContextCompat.getColor(parentActivity, R.color.myAccentColor)
        layout.setColorSchemeColors(accentColor, accentColor)
        // A pull-to-refresh reruns the whole load, including the user's lists.
        layout.setOnRefreshListener { refreshHome() }

        // Stored in a static field on MainActivity, so onReadyToRefresh can be reached from there.
        MainActivity.homeRefreshListener = this

        // Cleared before the first load, so a recreated view never starts with rows from an
        // earlier one.
        topWaverIds.clear()
        topWaversList.clear()
        postsList.clear()
        refreshHome()


        return v
    }

    /**
     * Every refresh path goes through getLikes, so the user's lists are reloaded before any posts
     * are fetched.
     */
    private fun refreshHome() {
        super.onResume()
        getLikes()

    }

    /**
     * The position indexes topWaversList, which setTopWaversAdapter shuffled before building the
     * adapter, so the positions match the shown order. The liked and rated flags are membership
     * tests against the id lists that getLikes loaded.
     */
    override fun onItemClick(view: View?, position: Int) {
        val comments = Intent(context, AddCommentActivity::class.java)
        comments.putExtra("post", topWaversList[position])
        comments.putExtra("hasRatedPost", ratingsList.contains(topWaversList[position].id))
        comments.putExtra("hasLikedPost", likesList.contains(topWaversList[position].id))
        lifecycleActivity?.startActivity(comments)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_home, menu)
    }

    /**
     * Returns true for the two items handled here, so they are consumed; other items go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_filter -> {
                showFilterOptions()
                return true
            }
            R.id.menu_notifications -> {
                showNotifications()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Requires a signed-in user, because the uid is read with !!. The id is hidden locally right
     * away, and arrayUnion writes it to both Firestore documents without storing a duplicate
     * entry. The OK button reloads the feed, where both loaders skip ids in blocked.
     */
    fun blockContent(contentId: String) {
        App.blocked.add(contentId)
        blocked.add(contentId)

        FirebaseFirestore.getInstance().collection("wavers").document(
            FirebaseAuth.getInstance().currentUser!!.uid
        ).update("blocked", FieldValue.arrayUnion(contentId))
            .addOnSuccessListener {
            }.addOnFailureListener {
            }

       FirebaseFirestore.getInstance().collection("blockedContent").document(
           FirebaseAuth.getInstance().currentUser!!.uid
       ).update("blockedContent", FieldValue.arrayUnion(contentId))
           .addOnSuccessListener {
           }.addOnFailureListener {
           }

        val builder: AlertDialog.Builder =
            AlertDialog.Builder(requireContext())

        with(builder)
        {
            setMessage("If this was a post, it will be reviewed. If this was a user, you will no see their posts in the future. You can unblock them later by viewing their profile.")
            setTitle("Content Blocked")
            setPositiveButton("OK") { dialog, which -> refreshHome() }
        }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Opens the notifications screen from the menu item, using the hosting activity when it is
     * still attached.
     */
    private fun showNotifications() {
        val notifications = Intent(context, NotificationsActivity::class.java)
        lifecycleActivity?.startActivity(notifications)

    }

    fun getAllPostsForRatings(profile: String) {

        val ratingsForThisProfile = ArrayList<Double>()
        var rating = 0.0

        FirebaseFirestore.getInstance().collection("post").whereEqualTo("userName", "sample_user").get()
            .addOnSuccessListener { result ->
                for (document in result) {
                    try {
                        val post = Post()
                        if(document["rates_array_integers"] != null){
                            post.ratings = document["rates_array_integers"] as ArrayList<Number>
                            var total = 0.0
                            post.ratings.forEach {
                                total += it.toDouble()
                                ratingsForThisProfile.add(it.toDouble())
                            }
                            rating = total.div(ratingsForThisProfile.size.toDouble())

                        }
                    } catch (e: NullPointerException) {
                        continue
                    }
                }

            }.addOnFailureListener {
            }
    }

    /**
     * The dialog can only be closed with its button. Pressing it records PREF_KEY_NO_FOLLOWING as
     * true in private preferences, and apply writes that value in the background.
     */
    private fun showNoFollowDialog(message: String) {

        val builder: AlertDialog.Builder =
            AlertDialog.Builder(requireContext())

        with(builder)
        {
            setMessage(message)
            setTitle("Welcome to Pridebex!")

            setCancelable(false)

            setPositiveButton("Let's go!") { dialog, which ->
                val prefs = requireContext().getSharedPreferences(
                    App.PREF_LOCATION,
                    Context.MODE_PRIVATE
                )
                val editor = prefs.edit()
                editor.putBoolean(App.PREF_KEY_NO_FOLLOWING, true)
                editor.apply()
            }
        }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * The bottom sheet views are looked up as nullable, so a missing id just leaves that option
     * inert. Each choice stores filterType for later refreshes, then loads posts directly without
     * re-reading the user's lists.
     */
    fun showFilterOptions() {
        val bottomSheetDialog = BottomSheetDialog(parentActivity)
        bottomSheetDialog.setContentView(R.layout.layout_filter_posts)
        val btnFilterAllPosts = bottomSheetDialog.findViewById<TextView>(R.id.btnFilterAllPosts)
        val btnFilterFollowingPosts =
            bottomSheetDialog.findViewById<TextView>(R.id.btnFilterFollowingPosts)
        val btnCancelFilter = bottomSheetDialog.findViewById<TextView>(R.id.btnCancelFilter)

        btnFilterAllPosts?.setOnClickListener {
            filterType = "all"
            getAllPosts()
            bottomSheetDialog.dismiss()
        }

        btnFilterFollowingPosts?.setOnClickListener {
            filterType = "following"
            getPersonalizedPosts()
            bottomSheetDialog.dismiss()
        }

        btnCancelFilter?.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.show()
    }

    private fun getDefaultPosts() {
        topWaversList.clear()
        FirebaseFirestore.getInstance().collection("wavers").limit(10)
            .whereEqualTo("featured", true).get()
            .addOnSuccessListener {
                for (document in it) {
                    val waver = Waver()
                    try {
                        waver.imageUrl = document.getString("imageUrl") as String
                        waver.id = document.id
                        waver.lastName = document.get("lastName") as String
                        waver.firstName = document.get("firstName") as String
                        waver.username = document.get("userName") as String
                        topWaverIds.add(waver.id!!)

                    } catch (e: NullPointerException) {
                        continue
                    }
                }
                setTopWaversAdapter()
                getAllPosts()
            }.addOnFailureListener {
            }
    }

    private fun getPersonalizedPosts() {
        // Starts from the following list itself rather than a copy. Signed-out users and users who
        // follow nobody fall back to topWaverIds.
        var eligibleProfilesToShow = following

        if (FirebaseAuth.getInstance().currentUser == null) {
            eligibleProfilesToShow = topWaverIds
        }

        if (following.size == 0) {
            eligibleProfilesToShow = topWaverIds
        }
        // Fetches the 40 newest posts and keeps only those from eligible profiles, so the feed can
        // hold fewer than 40 rows.
        FirebaseFirestore.getInstance().collection("post")
            .orderBy("postDate", Query.Direction.DESCENDING).limit(40)
            .get().addOnSuccessListener {
                // Emptied only now, so the shown list keeps its rows while the query runs.
                postsList.clear()
                for (document in it) {
                    try {
                        val post = Post()
                        // The catch below skips the whole document whenever any of these reads
                        // throws a NullPointerException.
                        post.profile = document.getString("profileId") as String
                        post.profileImageUrl = document.getString("profileImageUrl") as String
                        post.imageUrl = document.getString("imageUrl") as String
                        post.caption = document.getString("caption") as String
                        post.id = document.id
                        post.lastName = document.get("lastName") as String
                        post.firstName = document.get("firstName") as String
                        post.userName = document.get("userName") as String
                        if (document["receiverToken"] != null) {
                            post.receiverToken = document.get("receiverToken") as String
                        }
                        if (document["likes_array"] != null) {
                            post.likes = (document["likes_array"] as ArrayList<*>).size
                        }
                        if (document["rates_array_integers"] != null) {
                            post.ratings = document["rates_array_integers"] as ArrayList<Number>
                        }
                        if (document["type"] != null) {
                            post.type = document["type"] as String
                        }
                        // rawDate keeps the epoch milliseconds, and date holds the month name,
                        // two-digit day and four-digit year in the device locale.
                        if (document["postDate"] is Timestamp) {
                            val date = document.get("postDate") as? Timestamp
                            if (date == null) {
                                post.date = ""
                            } else {
                                try {
                                    val javaDate = date.toDate()
                                    post.rawDate = javaDate.time
                                    val format = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
                                    post.date = format.format(javaDate)
                                } catch (e: Exception) {

                                }
                            }
                        }

                        // Posts whose image URL contains "asset" are dropped. A null imageUrl
                        // throws here, so the catch skips that post too.
                        if ((post.imageUrl?.contains("asset") ?: throw(NullPointerException()))
                            || blocked.contains(post.profile)
                            || blocked.contains(post.id)
                        ) {
                            continue
                        } else {
                            if (eligibleProfilesToShow.contains(post.profile!!)) {
                                postsList.add(post)
                            }
                        }

                    } catch (e: NullPointerException) {
                        continue
                    }
                }

                // Sorts by Post's natural ordering and reverses it. The plain PostsAdapter has no
                // header, which makes headerRows 0 for the video code.
                parentActivity?.runOnUiThread(Runnable {
                    postsList.sort()
                    postsList.reverse()

                    postsAdapter = PostsAdapter(postsList, likesList, ratingsList, parentActivity)
                    rvPosts.adapter = postsAdapter
                    layout.isRefreshing = false

                })
            }.addOnFailureListener {
                // On failure the spinner stops and the old rows stay, because postsList is cleared
                // only on success.
                Log.d("BUTTER", it.message.toString())
                layout.isRefreshing = false
                Toast.makeText(parentActivity, "An error occurred, please try again.", Toast.LENGTH_LONG).show()
            }
    }


    /**
     * Loads the 30 newest posts for the "all" feed and also picks the header's top posts from
     * them.
     */
    private fun getAllPosts() {
        FirebaseFirestore.getInstance().collection("post")
            .orderBy("postDate", Query.Direction.DESCENDING).limit(30)
.get().addOnSuccessListener {
                // Emptied only now, so the shown lists keep their rows while the query runs.
                postsList.clear()
                topWaversList.clear()
                for (document in it) {

                    val post = Post()
                    try {
                        // toString on a missing profileId or imageUrl gives the text "null"
                        // instead of throwing, so such posts are not skipped at this step.
                        post.profile = document.getString("profileId").toString()
                        post.profileImageUrl = document.getString("profileImageUrl")
                        post.imageUrl = document.getString("imageUrl").toString()
                        post.caption = document.getString("caption")
                        post.id = document.id
                        post.lastName = document.get("lastName") as String?
                        post.firstName = document.get("firstName") as String?
                        post.userName = document.get("userName") as String?

                        if (document["type"] != null) {
                            post.type = document["type"] as String?
                        } else {
                            // Posts without a type count as photos, which allows them into the
                            // header.
                            post.type = "photo"
                        }

                        if (document["receiverToken"] != null) {
                            post.receiverToken = document["receiverToken"].toString()
                        }

                        if (document["likes_array"] != null) {
                            post.likes = (document["likes_array"] as ArrayList<*>).size
                        }

                        // Averages the ratings; for example [5, 4, 3] gives 12 / 3 = 4.0. An empty
                        // array gives 0.0 / 0.0 = NaN, which never passes the 4.0 test below.
                        if (document["rates_array_integers"] != null) {
                            var total = 0.0
                            post.ratings = document["rates_array_integers"] as ArrayList<Number>
                            for (rating in post.ratings) {
                                total += rating.toDouble()
                            }

                            val ratingCount = post.ratings.size.toDouble()
                            val totalRating = total.div(ratingCount)

                            post.rating = totalRating
                        }
                    } catch (e: NullPointerException) {
                        continue
                    }

                    // The date read and the blocked filter mirror those in getPersonalizedPosts.
                    try {
                        if (document["postDate"] is Timestamp) {
                            val date = document.get("postDate") as? Timestamp
                            if (date == null) {
                                post.date = ""
                            } else {
                                try {
                                    val javaDate = date.toDate()
                                    post.rawDate = javaDate.time
                                    val format = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
                                    post.date = format.format(javaDate)
                                } catch (e: Exception) {

                                }
                            }
                        }

                        // Blocked profiles and blocked post ids are skipped as in the Following list.
                        if ((post.imageUrl?.contains("asset") ?: throw(NullPointerException()))
                            || blocked.contains(post.profile)
                            || blocked.contains(post.id)
                        ) {
                            continue
                        } else {
                            postsList.add(post)

                            // A header post needs more than two ratings, an average of at least
                            // 4.0 and the photo type. For example, [5, 4, 3] qualifies but [5, 5]
                            // does not. Posts are added while the list holds ten or fewer, so it
                            // can reach eleven.
                            if (document["rates_array_integers"] != null
                                && post.ratings.size > 2
                            ) {
                                post.ratings =
                                    document["rates_array_integers"] as ArrayList<Number>
                                if (
                                    post.rating >= 4.0
                                    && topWaversList.size <= 10
                                    && post.type == "photo"
                                ) {
                                    topWaversList.add(post)
                                }
                            }
                        }
                    } catch (e: NullPointerException) {
                        continue
                    }
                }
                // The header adapter is rebuilt first so that the ConcatAdapter wraps the fresh
                // topWaversList. Putting it ahead of the posts makes headerRows 1.
                parentActivity?.runOnUiThread(Runnable {
                    setTopWaversAdapter()


                    postsAdapter = PostsAdapter(postsList, likesList, ratingsList, parentActivity)

                    val concatAdapter = ConcatAdapter(
                        BaseGridConcatAdapter(parentActivity, topWaversAdapter),
                        postsAdapter
                    )
                    rvPosts.adapter = concatAdapter
                    layout.isRefreshing = false

                })
            }
            .addOnFailureListener {
                // As in the Following loader, a failure stops the spinner and keeps the rows
                // already shown.
                layout.isRefreshing = false
                Toast.makeText(parentActivity, "An error occurred, please try again.", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Turns the spinner on. The posts loader clears it after a successful load, and a failure
     * clears it too.
     */
    private fun getLikes() {
        // The spinner is cleared once a posts loader succeeds on the UI thread, or a load fails.
        layout.isRefreshing = true
        // Signed-out users skip straight to the posts loader with whatever lists are already held.
        if (FirebaseAuth.getInstance().currentUser != null) {
            // Likes and ratings are emptied before the read. following and blocked are not, so a
            // field missing from the document keeps its earlier list.
            likesList.clear()
            ratingsList.clear()

            FirebaseFirestore.getInstance().collection("wavers")
                .document(FirebaseAuth.getInstance().currentUser!!.uid).get()
                .addOnSuccessListener { document ->

                    if (document["ratings"] != null) {
                        // App.ratings now refers to the same list object as ratingsList, and
                        // blocked and likes below are shared with App the same way.
                        ratingsList = document["ratings"] as ArrayList<String>
                        App.ratings = ratingsList
                    }

                    if (document["following"] != null) {
                        following = document["following"] as ArrayList<String>
                    }

                    if (document["blocked"] != null) {
                        blocked = document["blocked"] as ArrayList<String>
                        App.blocked = blocked
                    }

                    if (document["likes"] != null) {
                        likesList = document["likes"] as ArrayList<String>
                        App.likes = likesList

                    }

                    // Runs only after the user's lists have arrived, so the blocked and following
                    // filters see current data.
                    if (filterType == "all") {
                        getAllPosts()
                    } else {
                        getPersonalizedPosts()
                    }


                }

                .addOnFailureListener {
                    layout.isRefreshing = false
                    Toast.makeText(parentActivity, "An error occurred, please try again.", Toast.LENGTH_LONG).show()
                }
        } else {
            if (filterType == "all") {
                getAllPosts()
            } else {
                getPersonalizedPosts()
            }

        }
    }

    /**
     * Does nothing when no activity is attached. Shuffling in place keeps topWaversList in the
     * same order as the new adapter, which onItemClick depends on.
     */
    internal fun setTopWaversAdapter() {
        if (parentActivity != null) {
            topWaversList.shuffle()
            topWaversAdapter = TopWaversAdapter(parentActivity, topWaversList)
            topWaversAdapter.setClickListener(this)
        }
    }

    /**
     * Videos are paused before the superclass finishes pausing the fragment.
     */
    override fun onPause() {
        pauseAllVideoPlayback()
        super.onPause()
    }

    /**
     * Hiding the menu pauses every bound video when the feed has rows. Showing it again resumes
     * the player of the first fully visible row at a position above zero, once the layout manager
     * exists.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if(!menuVisible && postsList.size > 0){
            pauseAllVideoPlayback()
        } else {
            if(::layoutManager.isInitialized){
                val viewCenter = layoutManager.findFirstCompletelyVisibleItemPosition()
                if(viewCenter > 0){
                    try{
                        (rvPosts.findViewHolderForAdapterPosition(viewCenter) as PostsViewHolder?)?.player?.play()
                    }catch (e: NullPointerException) {  }

                }
            }
        }
    }

    /** 1 while the top wavers header leads the list (the "all" feed), else 0. */
    private val headerRows get() = if (rvPosts.adapter is ConcatAdapter) 1 else 0

    /**
     * Only rows that are currently bound have holders. Off-screen rows return null and are skipped
     * by the safe calls. In the "all" feed, postsList[0] sits at adapter position 1.
     */
    public fun pauseAllVideoPlayback(){
        for (i in 0..postsList.size - 1){
            if (postsList[i].type == "video") {
                try {
                    // Adapter positions are shifted by one when the top wavers header is there
                    if((rvPosts.findViewHolderForAdapterPosition(i + headerRows) as PostsViewHolder?)?.player?.isPlaying == true ){
                        (rvPosts.findViewHolderForAdapterPosition(i + headerRows) as PostsViewHolder?)?.player?.pause()
                    }
                } catch (e: NullPointerException) { }
            }
        }
    }

    /**
     * Called through MainActivity.homeRefreshListener, and runs the same full reload as a swipe.
     */
    override fun onReadyToRefresh() {
        refreshHome()
    }
}
