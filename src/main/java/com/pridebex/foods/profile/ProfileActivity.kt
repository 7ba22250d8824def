/*
 * Shows one user's profile, picked by the profile_id extra, as a single list with a header row
 * followed by that user's posts, and leaves through an interstitial ad when the profile is someone
 * else's. Unless the id is in App.blocked, onCreate starts getLikes and getProfile side by side.
 * getProfile builds a Waver and passes it through setProfile to getPosts, which queries the posts
 * and installs a ConcatAdapter of header and posts. Counts and lists live in activity fields
 * filled before the header adapter is built. The header holds adapter position 0, so adapter
 * position p is postsList[p - 1].
 */
package com.pridebex.foods.profile

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pridebex.foods.R
import com.pridebex.foods.battle.CreateBattleActivity
import com.pridebex.foods.main.App
import com.pridebex.foods.main.HomeRefreshListener
import com.pridebex.foods.model.Post
import com.pridebex.foods.model.Waver
import com.pridebex.foods.onboarding.OnboardingActivity
import com.pridebex.foods.tools.log.ProgressLogActivity
import com.pridebex.foods.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Also receives HomeRefreshListener refresh calls, which rerun the whole profile load through
 * getProfile.
 */
class ProfileActivity : AppCompatActivity(), HomeRefreshListener {
    lateinit var toolbar: Toolbar
    lateinit var postsAdapter: ProfilePostsAdapter
    lateinit var profileHeaderAdapter: ProfileHeaderAdapter
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Set once in onCreate from the intent and then used as the Firestore document id, the posts
     * filter value, and the owner check against the signed-in uid.
     */
    var profileId: String = ""
    /**
     * Stays empty unless the profile document has an instagram field; viewInstagram swaps an empty
     * value for a placeholder handle.
     */
    var instagram: String? = ""
    /**
     * Sum of every rating value across the fetched posts; reset with numberOfRatings at the start
     * of each getPosts so the header average is per load.
     */
    var rateTotal = 0.0
    var postsCount = 0
    var numberOfRatings = 0
    /**
     * Updated only when the profile document has a followers array, so a document without one
     * keeps the previous value.
     */
    var followersCount = 0
    var followingCount = 0
    /**
     * Holds the posts shown after the header, in descending postDate order; its indices are
     * adapter positions minus one.
     */
    var postsList = ArrayList<Post>()
    var followingList = ArrayList<String>()
    var followersList = ArrayList<String>()
    /**
     * Set true when the signed-in uid is in the followers array; nothing shown here resets it to
     * false on a reload.
     */
    var isFollowing = false
    var userName: String? = ""
    var interstitial: InterstitialAd? = null
    /**
     * Both lists hold ids from the signed-in user's own document and are handed to
     * ProfilePostsAdapter when getPosts finishes.
     */
    var likesList: ArrayList<String> = ArrayList()
    var ratingsList: ArrayList<String> = ArrayList()
    var ratingString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_linear)
        // The !! makes a missing profile_id extra throw at startup, so every caller must supply
        // it.
        profileId = intent.getStringExtra("profile_id")!!

        loadAd()
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvPosts).layoutManager = layoutManager
        // When scrolling settles, auto-plays the first fully visible row if it is a video post.
        findViewById<RecyclerView>(R.id.rvPosts).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(
                    recyclerView: RecyclerView,
                    newState: Int,
                ) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val position = layoutManager.findFirstCompletelyVisibleItemPosition()
                    // Position 0 is the header, and -1 means no fully visible row, so only post
                    // rows go further.
                    if (position > 0) {
                        try {
                            // Example: first fully visible adapter position 3 reads postsList[2];
                            // the empty catch absorbs a null or non-PostsViewHolder row and any
                            // index mismatch.
                            if (postsList[position - 1].type == "video") {
                                val holder: PostsViewHolder =
                                    findViewById<RecyclerView>(R.id.rvPosts).findViewHolderForAdapterPosition(
                                        position
                                    ) as PostsViewHolder
                                if (!holder.player.isPlaying) {
                                    holder.player.play()
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        )
        // A blocked profile loads nothing and leaves the list empty; unblocking from the options
        // sheet runs both loads afterwards.
        if (!App.blocked.contains(profileId)) {
            getLikes()
            getProfile()
        }
    }


    /**
     * Starts loading the ad right away so it can be ready when the user leaves. Until the load
     * succeeds, interstitial stays null and showInterstitial just finishes.
     */
    private fun loadAd() {
        val adRequest: AdRequest = AdRequest.Builder().build()
        val loadCallBack = object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                interstitial = interstitialAd
                interstitial?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    // Showing the ad replaces the immediate finish, so this dismissal callback is
                    // where the activity closes after an ad.
                    override fun onAdDismissedFullScreenContent() {
                        finish()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    }

                    override fun onAdShowedFullScreenContent() {
                    }
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                interstitial = null
            }

        }
        InterstitialAd.load(
            this,
            getString(R.string.profile_interstitial_id),
            adRequest,
            loadCallBack
        )
    }

    /**
     * Shows the ad only when the stored account value is 0 and an ad has loaded. Any other value,
     * or no ad, finishes the activity at once.
     */
    private fun showInterstitial() {
        val sharedPreferences =
            getSharedPreferences(App.PREF_LOCATION, MODE_PRIVATE)!!
        val accountValue = sharedPreferences.getInt(App.PREF_KEY_ACCOUNT_VALUE, 0)
        if (accountValue == 0 && interstitial != null) {
            interstitial?.show(this)
        } else {
            finish()
        }
    }

    /**
     * Opens the progress log for this profile's user, passed under the userid extra.
     */
    private fun viewProgress() {
        val intent = Intent(this, ProgressLogActivity::class.java)
        intent.putExtra("userid", profileId)
        startActivity(intent)
    }

    /**
     * Passes this profile as the battle receiver; userName is never assigned here, so it is sent
     * as its initial empty string.
     */
    private fun startBattle() {
        val i = Intent(this, CreateBattleActivity::class.java)
        i.putExtra("RECEIVER_ID", profileId)
        i.putExtra("RECEIVER_NAME", userName)
        startActivity(i)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Treats the home id like the toolbar up button and routes it through showInterstitial,
        // then still returns the superclass result.
        if (item.itemId == android.R.id.home) {
            showInterstitial()
        }
        return super.onContextItemSelected(item)
    }

    /**
     * Reads the signed-in user's own document, not the viewed profile, for its likes and ratings
     * arrays. Without a signed-in user both lists stay empty.
     */
    private fun getLikes() {
        likesList.clear()
        ratingsList.clear()
        val db = FirebaseFirestore.getInstance()
        val mAuth = FirebaseAuth.getInstance()
        if (mAuth.currentUser != null) {
            db.collection("wavers").document(mAuth.currentUser!!.uid).get()
                .addOnSuccessListener { documentSnapshot ->
                    if (documentSnapshot.get("likes") != null) {
                        // Assigns a new list instead of filling the existing one. The posts
                        // adapter therefore gets whatever list likesList points to when getPosts
                        // succeeds, and this call runs side by side with getProfile.
                        likesList = documentSnapshot.get("likes") as ArrayList<String>
                    }
                    if (documentSnapshot.get("ratings") != null) {
                        ratingsList = documentSnapshot.get("ratings") as ArrayList<String>
                    }
                }
                .addOnFailureListener { e ->
                    Log.d("LIKES", e.message.toString())
                }
        }
    }

    override fun onBackPressed() {
        // show ad if this is not my profile; showInterstitial or the ad's dismissal finishes
        if (profileId != FirebaseAuth.getInstance().currentUser?.uid) {
            showInterstitial()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Drops the id from the local blocked set first, then removes it from the blocked array of the
     * signed-in user's document. Only a successful write reloads likes and profile.
     */
    private fun unblockUser() {
        App.blocked.remove(profileId)
        val db = FirebaseFirestore.getInstance()
        val mAuth = FirebaseAuth.getInstance()
        db.collection("wavers").document(mAuth.currentUser!!.uid)
            .update(
                "blocked",
                FieldValue.arrayRemove(profileId)
            )
            .addOnSuccessListener {
                getLikes()
                getProfile()
            }
            .addOnFailureListener { e ->
            }
    }

    /**
     * Menu shown instead of settings when the profile is not the signed-in user's. The unblock row
     * is made visible only for blocked ids; the other rows keep the visibility set in the layout.
     */
    private fun showProfileOptions() {
        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(R.layout.layout_profile_options_sheet)
        val title = bottomSheetDialog.findViewById<TextView>(R.id.tv_bottom_sheet_heading)
        title!!.text = "More Options"
        val btnProgress = bottomSheetDialog.findViewById<TextView>(R.id.btnProgress)
        val btnUnblock = bottomSheetDialog.findViewById<TextView>(R.id.btnUnblock)
        val btnInstagram = bottomSheetDialog.findViewById<TextView>(R.id.btnInstagram)
        val btnCancel = bottomSheetDialog.findViewById<TextView>(R.id.btnCancel)
        if (App.blocked.contains(profileId)) {
            btnUnblock!!.visibility = View.VISIBLE
        }
        btnUnblock!!.setOnClickListener { unblockUser() }
        btnProgress!!.setOnClickListener { viewProgress() }
        btnInstagram!!.setOnClickListener { viewInstagram() }
        btnCancel!!.setOnClickListener { bottomSheetDialog.dismiss() }
        bottomSheetDialog.show()
    }

    /**
     * Tries the Instagram app first by fixing the intent's package. If that launch throws, for
     * example when the app is not installed, it opens the same URL with a plain view intent.
     */
    fun viewInstagram() {
        if (instagram == "") {
            instagram = "sample.account"
        }

        val uri = Uri.parse("http://instagram.com/$instagram")
        val instagramIntent = Intent(Intent.ACTION_VIEW, uri)
        instagramIntent.setPackage("com.instagram.android")
        try {
            startActivity(instagramIntent)
        } catch (e: Exception) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/$instagram")
                )
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> {
                val mAuth = FirebaseAuth.getInstance()
                // On your own profile the settings item opens ProfileSettingsActivity; on anyone
                // else's it opens the options sheet.
                if (mAuth.currentUser?.uid == profileId) {
                    val i =
                        Intent(this, ProfileSettingsActivity::class.java)
                    startActivity(i)
                } else {
                    showProfileOptions()
                }
                return true
            }
            android.R.id.home -> {
                showInterstitial()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_profile, menu)
        val mAuth = FirebaseAuth.getInstance()
        // On other users' profiles the first menu item is retitled, matching the options sheet
        // that menu_settings opens there.
        if (mAuth.currentUser?.uid != profileId) {
            menu.getItem(0).title = "MORE"
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * With no signed-in user this opens onboarding and stays open without loading anything.
     * Otherwise it reads the profile document, copies each present field into a Waver, and hands
     * it to setProfile.
     */
    fun getProfile() {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) {
            startActivity(Intent(this, OnboardingActivity::class.java))
        } else {
            val db = FirebaseFirestore.getInstance()
            val docRef = db.collection("wavers").document(profileId)
            docRef.get().addOnSuccessListener { documentSnapshot ->
                if (documentSnapshot != null) {
                    val waver = Waver()
                    if (!documentSnapshot.getString("uid").isNullOrEmpty()) {
                        waver.id = documentSnapshot["uid"] as String
                    }
                    // Both checks can match; id is read second, so it wins over uid when both are
                    // non-empty.
                    if (!documentSnapshot.getString("id").isNullOrEmpty()) {
                        waver.id = documentSnapshot["id"] as String
                    }
                    // Keeps the whole following array and uses its size as the header's following
                    // count.
                    if (documentSnapshot["following"] != null) {
                        followingList = documentSnapshot["following"] as ArrayList<String>
                        followingCount = followingList.size
                    }
                    if (documentSnapshot["followers"] != null) {
                        followersList = documentSnapshot["followers"] as ArrayList<String>
                        followersCount = followersList.size
                        // A null current uid is never found in the list, so isFollowing stays
                        // false when signed out.
                        if (followersList.contains(FirebaseAuth.getInstance().currentUser?.uid)) {
                            isFollowing = true
                        }
                    }
                    if (documentSnapshot["imageUrl"] != null) {
                        waver.imageUrl = documentSnapshot["imageUrl"] as String
                    }
                    if (documentSnapshot["firstName"] != null) {
                        waver.firstName = documentSnapshot["firstName"] as String
                    }
                    if (documentSnapshot["lastName"] != null) {
                        waver.lastName = documentSnapshot["lastName"] as String
                    }
                    if (documentSnapshot["userName"] != null) {
                        waver.username = documentSnapshot["userName"] as String
                    }
                    if (documentSnapshot["pattern"] != null) {
                        waver.pattern = documentSnapshot["pattern"] as String
                    }
                    if (documentSnapshot["instagram"] != null) {
                        waver.instagram = documentSnapshot["instagram"] as String
                        instagram = waver.instagram
                    }
                    // Any non-null featured value overrides the stored pattern with "Top",
                    // whatever pattern was read above.
                    if (documentSnapshot["featured"] != null) {
                        waver.pattern = "Top"
                    }
                    if (documentSnapshot["accountType"] != null) {
                        waver.accountType = documentSnapshot["accountType"] as String
                    }
                    if (documentSnapshot["battleRecord"] != null) {
                        waver.battleRecord = documentSnapshot["battleRecord"] as String
                    }
                    // Titles the toolbar with the username, which stays at the Waver default when
                    // the document has no userName.
                    toolbar.title = waver.username
                    setProfile(waver)
                }
            }.addOnFailureListener { }
        }
    }


    /**
     * Rebuilds postsList and the rating totals from a query for this profileId, newest first, then
     * replaces the list's adapter. Each document gets a type defaulting to photo and a like count
     * from likes_array size. It also gets its rates, and a formatted date only when postDate is a
     * Timestamp.
     */
    private fun getPosts(waver: Waver) {
        postsList.clear()
        rateTotal = 0.0
        numberOfRatings = 0
        val firestore = FirebaseFirestore.getInstance()
        val postsRef = firestore.collection("post")
        postsRef.whereEqualTo("profileId", profileId)
            .orderBy("postDate", Query.Direction.DESCENDING)
            .get().addOnSuccessListener { result ->
                if (result.size() == 0) {
                    // With no posts, the header and an empty posts adapter are still installed
                    // below, so the header always appears.
                    postsCount = 0
                } else {
                    for (document in result) {
                        val post = Post()
                        post.profile = document.getString("profileId").toString()
                        post.profileImageUrl = document.getString("profileImageUrl")
                        post.imageUrl = document.getString("imageUrl").toString()
                        post.caption = document.getString("caption")
                        post.id = document.id
                        if (document.getString("type") != null) {
                            post.type = document.getString("type")
                        } else {
                            post.type = "photo"
                        }
                        post.lastName = document.get("lastName") as String?
                        post.firstName = document.get("firstName") as String?
                        post.userName = document.get("userName") as String?
                        if (document.getString("receiverToken") != null) {
                            post.receiverToken = document.get("receiverToken").toString()
                        } else {
                            post.receiverToken = ""
                        }
                        if (document.get("likes_array") != null) {
                            post.likes = (document.get("likes_array") as ArrayList<*>).size
                        }
                        if (document.get("rates_array_integers") != null) {
                            // Ratings are added to the totals before the asset check below, so a
                            // post skipped there still counts toward the average.
                            post.ratings = document.get("rates_array_integers") as ArrayList<Number>
                            for (rating in post.ratings!!) {
                                rateTotal += rating.toDouble()
                                numberOfRatings++
                            }
                        }
                        if (document["postDate"] is Timestamp) {
                            val postDate: Date?
                            val ts = document["postDate"] as Timestamp?
                            if (ts == null) {
                                post.date = ""
                            } else {
                                try {
                                    postDate = ts.toDate()
                                    // rawDate keeps milliseconds since the epoch for sorting or
                                    // comparison, and date holds the locale's month-name format
                                    // for display.
                                    post.rawDate = ts.toDate().time
                                    val df: DateFormat =
                                        SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
                                    post.date = df.format(postDate)
                                } catch (e: Exception) {
                                }
                            }
                        }
                        // Posts whose image URL contains "asset" are left out of postsList and the
                        // post count, after all their fields have been read.
                        if (post.imageUrl!!.contains("asset")) {
                            continue
                        }
                        postsList.add(post)
                    }
                }

                    // the header shows the average rating over all posts
                    profileHeaderAdapter = ProfileHeaderAdapter(
                        waver,
                        score = if (numberOfRatings == 0) 0.0 else (rateTotal / numberOfRatings),
                        scoreCount = numberOfRatings,
                        followersCount = followersCount,
                        followingCount = followingCount,
                        postsCount = postsList.size,
                        context = this
                    )
                    // isFollowing is set after construction, so the header adapter gets it once it
                    // already exists.
                    profileHeaderAdapter.isFollowing = isFollowing
                    postsAdapter = ProfilePostsAdapter(postsList, likesList, ratingsList, this)
                    val concatAdapter = ConcatAdapter(profileHeaderAdapter, postsAdapter)
                    // Each load swaps in a fresh ConcatAdapter, so a refresh rebuilds the header
                    // and every post row.
                    findViewById<RecyclerView>(R.id.rvPosts).adapter = concatAdapter
            }
            .addOnFailureListener { }
    }

    /**
     * Asks the owner of this profile to complete it when any stored detail is empty, then loads the posts.
     */
    private fun setProfile(waver: Waver) {
        // The completeness check runs only on your own profile and reads the locally stored
        // fields, not the document just fetched.
        if (profileId == FirebaseAuth.getInstance().currentUser?.uid) {
            val sharedPreferences: SharedPreferences? =
                getSharedPreferences(App.PREF_LOCATION, MODE_PRIVATE)
            if (sharedPreferences?.getString(
                    App.PREF_KEY_FIRSTNAME,
                    ""
                ).toString().isEmpty() || sharedPreferences?.getString(
                    App.PREF_KEY_LASTNAME,
                    ""
                ).toString().isEmpty() || sharedPreferences?.getString(
                    App.PREF_KEY_USERNAME,
                    ""
                ).toString().isEmpty() || sharedPreferences?.getString(
                    App.PREF_KEY_PROFILE_PHOTO_URL,
                    ""
                ).toString().isEmpty()
            ) {
                // Skips the dialog while the activity is finishing, so no window is shown on a
                // closing activity; getPosts below runs either way.
                if (!isFinishing) {
                    showIncompleteProfileDialog()
                }
            }
        }
        getPosts(waver)
    }

    /**
     * Offers to open ProfileSettingsActivity; Not Now only closes the dialog, with no flag stored,
     * so it returns on the next load.
     */
    private fun showIncompleteProfileDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Your profile is incomplete")
        builder.setMessage("Please update your information")
        builder.setPositiveButton("Settings") { dialogInterface: DialogInterface?, i: Int ->
            val intent = Intent(
                this,
                ProfileSettingsActivity::class.java
            )
            startActivity(intent)
        }
        builder.setNegativeButton("Not Now") { dialogInterface: DialogInterface?, i: Int -> }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Pauses videos before the superclass so no player keeps playing while the screen is in the
     * background.
     */
    override fun onPause() {
        pauseAllVideoPlayback()
        super.onPause()
    }

    /**
     * Walks every post index and checks the holder at index + 1, matching the header offset. Only
     * holders bound on screen are found; off-screen rows return null and are skipped.
     */
    fun pauseAllVideoPlayback() {
        var position = 0
        while (position <= postsList.size - 1) {
            if (postsList[position].type == "video") {
                try {
                    val holder = findViewById<RecyclerView>(R.id.rvPosts).findViewHolderForAdapterPosition(position + 1) as PostsViewHolder?
                    if (holder != null && holder.player != null && holder.player.isPlaying) {
                        holder.player.pause()
                    }
                } catch (ignored: NullPointerException) {
                }
            }
            position++
        }
    }


    /**
     * Called through HomeRefreshListener, this reloads the profile and, through setProfile, the
     * posts, but not the likes lists.
     */
    override fun onReadyToRefresh() {
        getProfile()
    }
}
