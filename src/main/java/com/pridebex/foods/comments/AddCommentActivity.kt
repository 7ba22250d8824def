/*
 * Shows one post with its photo or looping video, like and rating counts, average score and
 * comments, and lets the signed-in user comment on it, rate it and like it, with every change
 * written to Firestore. Control runs from onCreate, which takes the post from the intent or loads
 * it in getPost, to setView, then getStats, then getComments. A posted comment reloads through
 * getStats again. Likes, ratings and comments each write a notifications document, look up the
 * receiver's push token into the shared token field, and then call the sendNotification callable,
 * whose message reads that field. Leaving by back or up goes through showInterstitial.
 */
package com.pridebex.foods.comments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Post
import com.pridebex.foods.onboarding.OnboardingActivity
import com.pridebex.foods.profile.ProfileActivity
import com.pridebex.foods.util.Log
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ServerValue
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions

import java.math.RoundingMode
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Each view field is bound in setView, so none of them can be used before the post is known,
 * whether it came from the intent or from getPost's callback.
 */
class AddCommentActivity : AppCompatActivity() {

    /**
     * Replaced by a new adapter on every getComments load rather than updated in place.
     */
    lateinit var commentsAdapter: PostCommentsAdapter

    lateinit var rvComments: RecyclerView
    lateinit var tvStats: TextView
    lateinit var tvCaption: TextView
    lateinit var tvAVG: TextView
    /**
     * Gets the like click listener in setView, and is switched to the filled, tinted, disabled
     * look when the post is already liked.
     */
    lateinit var ivLikePost: ImageView
    /**
     * Opens the rating sheet through PostDetailRateClickListener, and is disabled once the post
     * counts as rated.
     */
    lateinit var ivRatePost: ImageView
    /**
     * Holds the ExoPlayer for video posts; hidden for photo posts.
     */
    lateinit var vvVideo: PlayerView
    lateinit var ivPostMedia: ImageView
    /**
     * Seeded from the intent extras in setView; App.likes and App.ratings are checked as well, so
     * either source alone marks the post as done.
     */
    var hasLikedPost = false
    var hasRatedPost = false

    /**
     * Created in getComments only for non-photo posts, so it stays uninitialized for photos; the
     * isInitialized check guards the reload.
     */
    lateinit var player: SimpleExoPlayer

    /**
     * Uids from the post's likes_array; only its size is shown, as likeCount.
     */
    var likeList = arrayListOf<String>()
    /**
     * Uids from rates_array; its size is the rating count shown in tvStats.
     */
    var rateList = arrayListOf<String>()
    /**
     * Scores from rates_array_integers; their sum over rateCount gives the average in getStats.
     */
    var rateListIntegers = arrayListOf<Number>()
    /**
     * Counts are left at 0 when the matching array field is absent from the post document.
     */
    var rateCount = 0
    var likeCount = 0

    /**
     * Starts empty and is replaced in onCreate or getPost before setView runs; the rest of the
     * screen reads its id, profile, type and imageUrl.
     */
    var post = Post()
    private lateinit var functions: FirebaseFunctions

    /**
     * Filled by getComments and read by sendCommentPushNotification to find the other commenters
     * to notify.
     */
    var commentsList = arrayListOf<Comment>()
    lateinit var toolbar: Toolbar
    /**
     * Written by the three token lookups just before they call a push sender, which reads it into
     * the callable's "token" entry; it is shared, so overlapping lookups can overwrite one
     * another.
     */
    var token: String = ""

    /**
     * Loaded in setView and played on the rate icon after a score is chosen.
     */
    lateinit var pop: Animation

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_post_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Up navigation goes through the interstitial path instead of the default, so it behaves the
     * same as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                showInterstitial()
                return true
            }

            // Opens the post owner's profile, or asks the user to sign in when no one is logged
            // in.
            R.id.menu_profile -> {
                goProfile()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ad request starts before the layout is set, so it can finish loading while the post
        // is fetched.
        loadAd()
        setContentView(R.layout.activity_add_comment)

        // Either the whole post is passed in, or only its id and it is loaded first
        if (intent.getSerializableExtra("post") != null) {
            // The extra is read a second time and cast; Post must be Serializable for it to
            // survive the intent.
            post = intent.getSerializableExtra("post") as Post
            setView()
        } else {
            // With no "post" extra, "post_id" must be present: the cast to String throws on null.
            val postId = intent.getStringExtra("post_id")
            getPost(postId as String)
        }

    }

    fun setView() {
        // The two extras default to false when the caller did not pass them.
        hasRatedPost = intent.getBooleanExtra("hasRatedPost", false)
        hasLikedPost = intent.getBooleanExtra("hasLikedPost", false)
        pop = AnimationUtils.loadAnimation(this, R.anim.pop)
        // Must be set before any push sender runs, since those senders read this lateinit field.
        functions = FirebaseFunctions.getInstance()
        toolbar = findViewById(R.id.toolbar)
        ivPostMedia = findViewById(R.id.postMedia)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        rvComments = findViewById(R.id.rvComments)
        vvVideo = findViewById(R.id.vvVideo)
        rvComments.layoutManager = LinearLayoutManager(this)
        tvStats = findViewById(R.id.tvStats)
        tvAVG = findViewById(R.id.tvAverageRating)
        tvCaption = findViewById(R.id.tvCaption)
        ivLikePost = findViewById(R.id.ivLike)
        ivRatePost = findViewById(R.id.ivRate)
        ivRatePost.setOnClickListener(PostDetailRateClickListener(this))
        // A liked post shows the filled heart in the fave color and is disabled, so it cannot be
        // liked again from this screen.
        if (hasLikedPost || App.likes.contains(post.id)) {
            ivLikePost.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_action_favorite_filled
                )
            )
            ivLikePost.setColorFilter(
                ContextCompat.getColor(this, R.color.fave),
                android.graphics.PorterDuff.Mode.SRC_IN
            )
            ivLikePost.isEnabled = false
        }
        // The same treatment for ratings: yellow tint, filled icon, and no further clicks.
        if (hasRatedPost || App.ratings.contains(post.id)) {
            ivRatePost.setColorFilter(
                ContextCompat.getColor(this, R.color.yellow),
                android.graphics.PorterDuff.Mode.SRC_IN
            )
            ivRatePost.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_action_rate_filled
                )
            )
            ivRatePost.isEnabled = false
        }
        ivLikePost.setOnClickListener(LikeClickListener(this))
        // The click reads the field's trimmed text and passes it to postComment as the push
        // message.
        findViewById<ImageView>(R.id.btnPostComment).setOnClickListener { v: View? ->
            postComment(findViewById<EditText>(R.id.etComment).text.toString().trim())
        }
        // Runs only after all views are bound, because getStats writes to tvCaption, toolbar,
        // tvAVG and tvStats.
        getStats()
    }

    /**
     * Builds a Post from the stored document and only then calls setView. If the document is
     * missing, nothing is drawn.
     */
    fun getPost(postId: String) {
        FirebaseFirestore.getInstance().collection("post").document(postId).get()
            .addOnSuccessListener { document ->
                // A post deleted since its notification was sent has no document to show.
                if (document != null && document.exists()) {
                    val newpost = Post()
                    // Each of these fields must be a non-null string in the document; a missing
                    // one makes the cast throw inside the listener.
                    newpost.profile = document.getString("profileId") as String
                    newpost.profileImageUrl =
                        document.getString("profileImageUrl") as String
                    newpost.imageUrl = document.getString("imageUrl") as String
                    newpost.caption = document.getString("caption") as String
                    newpost.id = document.id
                    newpost.lastName = document.get("lastName") as String
                    newpost.firstName = document.get("firstName") as String
                    newpost.userName = document.get("userName") as String
                    newpost.type = document.getString("type") as String

                    // receiverToken and the score list are optional and keep the Post defaults
                    // when absent.
                    if (document.get("receiverToken") != null) {
                        newpost.receiverToken = document.get("receiverToken") as String
                    }
                    if (document.get("rates_array_integers") != null) {
                        newpost.ratings =
                            document.get("rates_array_integers") as ArrayList<Number>
                    }
                    val postDate = document.get("postDate")
                    // Only a Firestore Timestamp is converted. It gives rawDate in epoch
                    // milliseconds and a display date with the full month name, two-digit day and
                    // four-digit year in the device locale.
                    if (postDate is Timestamp) {
                        try {
                            val date = postDate.toDate()
                            newpost.rawDate = date.time
                            val convertedDate: DateFormat =
                                SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
                            newpost.date = convertedDate.format(date)
                        } catch (e: Exception) {
                        }
                    }
                    // Assigned before setView, because setView and everything after it reads
                    // this.post.
                    this.post = newpost
                    setView()
                }
            }
    }

    /**
     * showInterstitial may already have finished the activity before the default back handling
     * runs.
     */
    override fun onBackPressed() {
        showInterstitial()
        super.onBackPressed()
    }

    /**
     * Writes a score for the current user. The post id goes into the user's wavers ratings array,
     * and the uid and score go into the post document. Only a successful post update sends the
     * rate notification and marks the post as rated in App.ratings.
     */
    internal fun submitRating(rating: Double, post: Post) {
        // The local list holds the new score too, for this copy of the post.
        post.ratings.add(rating)
        val waversRef = FirebaseFirestore.getInstance()
            .collection("wavers")
        val waverRef = waversRef.document(FirebaseAuth.getInstance().currentUser!!.uid)
        // The user's ratings array is updated apart from the transaction, so it can succeed while
        // the post update fails, or the other way round.
        waverRef.update("ratings", FieldValue.arrayUnion(post.id))
            .addOnSuccessListener {
                Log.d("BUTTER RATE", "ITEM ADDED")
            }
            .addOnFailureListener(SubmitRatingFailureListener)

        val postRef = FirebaseFirestore.getInstance()
            .collection("post").document(post.id)
        // The score is appended, in a transaction, to rates_array_integers as stored at write time,
        // so scores other users gave since this copy was loaded are kept. arrayUnion only adds
        // values that are not already present, so two users both giving 4.0 would count once.
        // rates_array does use arrayUnion on the uid, which keeps one entry per user.
        FirebaseFirestore.getInstance().runTransaction<Void> { transaction ->
            val stored = transaction.get(postRef).get("rates_array_integers") as ArrayList<Number>? ?: ArrayList()
            stored.add(rating)
            transaction.update(
                postRef,
                "rates_array",
                FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                "rates_array_integers",
                stored
            )
            // The transaction yields no value; callers only wait for it to succeed.
            null
        }
            .addOnSuccessListener {
                Log.d("BUTTER RATE FRFRFR", "ITEMs ADDED")
                sendRateNotification(post, rating)
                App.ratings.add(post.id)
            }
            .addOnFailureListener(SubmitRatingFailureListener)
    }

    /**
     * Builds a bottom sheet with one button per allowed score (1, 2, 3, 3.5, 4, 4.5, 5) plus
     * cancel. Each score button from 2 up submits its score, switches the given icon to the filled
     * yellow disabled state, closes the sheet, pops the icon and plays the rate sound.
     */
    internal fun ratePost(post: Post, image: ImageView) {
        val mBottomSheetDialog = BottomSheetDialog(this)
        mBottomSheetDialog.setContentView(R.layout.layout_rating_sheet)
        val ctx = this

        val bottomSheetTitle =
            mBottomSheetDialog.findViewById<TextView>(R.id.tv_bottom_sheet_heading)
        // The heading uses the post's userName as loaded; a null name would appear as the text
        // "null".
        bottomSheetTitle!!.text = "Rate " + post.userName + "'s plate"
        val btn1 = mBottomSheetDialog.findViewById<TextView>(R.id.btnRate1)
        val btn2 = mBottomSheetDialog.findViewById<TextView>(R.id.btnRate2)
        val btn3 = mBottomSheetDialog.findViewById<TextView>(R.id.btnRate3)
        val btn35 = mBottomSheetDialog.findViewById<TextView>(R.id.btnRate35)
        val btn4 = mBottomSheetDialog.findViewById<TextView>(R.id.btnRate4)
        val btn45 = mBottomSheetDialog.findViewById<TextView>(R.id.btnRate45)
        val btn5 = mBottomSheetDialog.findViewById<TextView>(R.id.btnRate5)
        val btnCancel = mBottomSheetDialog.findViewById<TextView>(R.id.btnCancel)

        // Score 1 is handled by RatePostClickListener, which receives the post, icon, context and
        // sheet.
        btn1!!.setOnClickListener(RatePostClickListener(this, post, image, ctx, mBottomSheetDialog))

        btn2!!.setOnClickListener {
            submitRating(2.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_action_rate_filled))
            image.setColorFilter(
                ContextCompat.getColor(
                    ctx,
                    R.color.yellow
                ), android.graphics.PorterDuff.Mode.SRC_IN
            )
            image.isEnabled = false
            mBottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(ctx)

        }
        btn3!!.setOnClickListener {
            submitRating(3.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_action_rate_filled))
            image.setColorFilter(
                ContextCompat.getColor(
                    ctx,
                    R.color.yellow
                ), android.graphics.PorterDuff.Mode.SRC_IN
            )
            image.isEnabled = false
            mBottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(ctx)

        }

        btn35!!.setOnClickListener {
            submitRating(3.5, post)
            image.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_action_rate_filled))
            image.setColorFilter(
                ContextCompat.getColor(
                    ctx,
                    R.color.yellow
                ), android.graphics.PorterDuff.Mode.SRC_IN
            )
            image.isEnabled = false
            mBottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(ctx)

        }

        btn4!!.setOnClickListener {
            submitRating(4.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_action_rate_filled))
            image.setColorFilter(
                ContextCompat.getColor(
                    ctx,
                    R.color.yellow
                ), android.graphics.PorterDuff.Mode.SRC_IN
            )
            image.isEnabled = false
            mBottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(ctx)

        }

        btn45!!.setOnClickListener {
            submitRating(4.5, post)
            image.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_action_rate_filled))
            image.setColorFilter(
                ContextCompat.getColor(
                    ctx,
                    R.color.yellow
                ), android.graphics.PorterDuff.Mode.SRC_IN
            )
            image.isEnabled = false
            mBottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(ctx)

        }

        btn5!!.setOnClickListener {
            submitRating(5.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_action_rate_filled))
            image.setColorFilter(
                ContextCompat.getColor(
                    ctx,
                    R.color.yellow
                ), android.graphics.PorterDuff.Mode.SRC_IN
            )
            image.isEnabled = false
            mBottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(ctx)

        }
        // Cancel only closes the sheet through RateDismissClickListener.
        btnCancel!!.setOnClickListener(RateDismissClickListener(mBottomSheetDialog))

        // Users cannot rate their own posts
        if (post.profile != FirebaseAuth.getInstance().currentUser?.uid) {
            mBottomSheetDialog.show()
        }

    }

    /**
     * Reads the post owner's wavers document and stores its "token" in the shared field, or
     * post.receiverToken when that is null. It then sends the like push, which reads the field, so
     * the assignment must come first.
     */
    private fun getToken(post: Post): String {

        FirebaseFirestore.getInstance()
            .collection("wavers").document(post.profile).get()
            .addOnSuccessListener { documentSnapshot ->
                if (documentSnapshot.getString("token") != null) {
                    token = documentSnapshot.get("token") as String
                } else {
                    token = post.receiverToken
                }
                sendLikePushNotification(post)
                Log.d("SLUTOKEN", token)
            }
        // Returns right away, before the lookup completes; callers here ignore the value.
        return token
    }

    /**
     * Same lookup as getToken, but it sends the comment push with the given message. That push
     * also clears the comment field and notifies other commenters.
     */
    private fun getCommentToken(post: Post, message: String): String {

        FirebaseFirestore.getInstance()
            .collection("wavers").document(post.profile).get()
            .addOnSuccessListener { documentSnapshot ->
                if (documentSnapshot.getString("token") != null) {
                    token = documentSnapshot.get("token") as String
                } else {
                    token = post.receiverToken
                }
                sendCommentPushNotification(post.id, message)

                Log.d("SLUTOKEN", token)
            }
        return token
    }

    /**
     * Same lookup again, ending in the rate push; GetRateTokenCompleteListener receives the
     * callable's result.
     */
    private fun getRateToken(post: Post, rating: Double): String {

        FirebaseFirestore.getInstance()
            .collection("wavers").document(post.profile).get()
            .addOnSuccessListener { documentSnapshot ->
                if (documentSnapshot.getString("token") != null) {
                    token = documentSnapshot.get("token") as String
                } else {
                    token = post.receiverToken
                }
                sendPushRateNotification(post, rating).addOnCompleteListener(
                    GetRateTokenCompleteListener
                )
                Log.d("SLUTOKEN", token)
            }
        return token
    }

    /**
     * Stores a "like" notification for the post owner with an empty message. Only after the write
     * succeeds does it look up the owner's token and send the push.
     */
    internal fun addLikeNotification(post: Post) {
        val prefs = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)

        val notification = HashMap<String, Any>()

        notification["postId"] = post.id
        notification["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        notification["receiverId"] = post.profile
        // Both prefs reads fall back to defaults ("Someone", and an empty photo url) when the
        // user's profile prefs were never saved.
        notification["senderName"] =
            prefs.getString(App.PREF_KEY_USERNAME, "Someone").toString()
        notification["message"] = ""
        notification["profileImageUrl"] =
            prefs.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString()
        notification["type"] = "like"
        // The server fills in the time when it writes the document, so device clock skew has no
        // effect on ordering.
        notification["notificationDate"] = FieldValue.serverTimestamp()
        notification["receiverToken"] = post.receiverToken
        notification["postMediaUrl"] = post.imageUrl

        FirebaseFirestore.getInstance()
            .collection("notifications")
            .add(notification)
            .addOnSuccessListener {
                getToken(post)
            }
    }


    /**
     * Turns the score into a display string and stores a "rate" notification for the owner. After
     * the write succeeds, getRateToken sends the push.
     */
    private fun sendRateNotification(post: Post, rating: Double) {
        val prefs = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)

        var currentRating = ""

        // Exact double comparison is enough here, because scores only come from the fixed button
        // values; any other value keeps the empty initial string.
        if (rating == 1.0) {
            currentRating = "\u2b50\ufe0f"
        } else if (rating == 2.0) {
            currentRating = "\u2b50\ufe0f\u2b50\ufe0f"
        } else if (rating == 3.0) {
            currentRating = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
        } else if (rating == 3.5) {
            currentRating = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\u2728\ufe0f"
        } else if (rating == 4.0) {
            currentRating = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
        } else if (rating == 4.5) {
            currentRating = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\u2b50\ufe0f\u2728"
        } else if (rating == 5.0) {
            currentRating = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
        }


        val notification = HashMap<String, Any>()

        notification["postId"] = post.id
        notification["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        notification["receiverId"] = post.profile
        notification["senderName"] =
            prefs.getString(App.PREF_KEY_USERNAME, "Someone").toString()
        notification["message"] = currentRating
        notification["profileImageUrl"] =
            prefs.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString()
        notification["type"] = "rate"
        notification["notificationDate"] = FieldValue.serverTimestamp()
        notification["receiverToken"] = post.receiverToken
        notification["postMediaUrl"] = post.imageUrl

        FirebaseFirestore.getInstance()
            .collection("notifications")
            .add(notification)
            .addOnSuccessListener {
                getRateToken(post, rating)
            }


    }

    /**
     * Calls the sendNotification callable with the post id, the shared token, a title built from
     * the stored username, and a fixed body. LikePushContinuation maps the callable's result to
     * the returned String task.
     */
    private fun sendLikePushNotification(post: Post): Task<String> {
        val prefs = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        val messageData = hashMapOf(
            "postid" to post.id,
            "token" to token,
            "title" to prefs.getString(App.PREF_KEY_USERNAME, "Someone") + " liked your post",
            "body" to "\ud83d\udd25\ufe0f"
        )

        return functions.getHttpsCallable("sendNotification").call(messageData)
            .continueWith(LikePushContinuation)
    }

    /**
     * Repeats the score-to-string mapping from sendRateNotification and puts the result in the
     * push body.
     */
    private fun sendPushRateNotification(post: Post, rating: Double): Task<String> {
        val prefs = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)

        var currentRating = ""

        if (rating == 1.0) {
            currentRating = "\u2b50\ufe0f"
        } else if (rating == 2.0) {
            currentRating = "\u2b50\ufe0f\u2b50\ufe0f"
        } else if (rating == 3.0) {
            currentRating = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
        } else if (rating == 3.5) {
            currentRating = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\u2728\ufe0f"
        } else if (rating == 4.0) {
            currentRating = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
        } else if (rating == 4.5) {
            currentRating = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\u2b50\ufe0f\u2728"
        } else if (rating == 5.0) {
            currentRating = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
        }
        val messageData = hashMapOf(
            "postid" to post.id,
            "token" to token,
            "title" to prefs.getString(App.PREF_KEY_USERNAME, "Someone") + " rated your plate",
            "body" to currentRating

        )
        // Sent to whichever token the lookup stored last in the shared field.
        return functions.getHttpsCallable("sendNotification").call(messageData)
            .continueWith(PushRateContinuation)
    }

    /**
     * Re-reads the post document and refreshes the caption, toolbar title, like and rating counts
     * and the average score, then loads the comments. It runs on first display and again after
     * each new comment.
     */
    fun getStats() {
        FirebaseFirestore.getInstance()
            .collection("post").document(post.id).get()
            .addOnSuccessListener { documentSnapshot ->
                if (documentSnapshot != null) {
                    if (documentSnapshot.get("caption") != null) {
                        tvCaption.text = documentSnapshot.get("caption") as String
                    }
                    if (documentSnapshot.get("userName") != null) {
                        toolbar.title = documentSnapshot.get("userName") as String + "'s post"
                    }
                    if (documentSnapshot.get("likes_array") != null) {
                        // The list is replaced wholesale, so counts match the server's values, not
                        // earlier local edits.
                        likeList = documentSnapshot.get("likes_array") as ArrayList<String>
                        likeCount = likeList.size
                    }
                    if (documentSnapshot.get("rates_array") != null) {
                        rateList = documentSnapshot.get("rates_array") as ArrayList<String>
                    }
                    if (documentSnapshot.get("rates_array_integers") != null) {
                        // The average is total over count. For example, scores 4, 4.5 and 3 sum to
                        // 11.5 over 3, which is 3.8333; CEILING rounding with "#.00" shows 3.84 in
                        // the 3.0–4.5 band.
                        var total = 0.0
                        rateListIntegers =
                            documentSnapshot.get("rates_array_integers") as ArrayList<Number>
                        rateCount = rateListIntegers.size
                        for (d in rateListIntegers) {
                            total += d.toDouble()
                        }
                        // Below 1 the pattern has no leading digit, so 0.5 would print as ".50";
                        // such values reach the "No Ratings" branch anyway.
                        val df = DecimalFormat("#.00")
                        df.roundingMode = RoundingMode.CEILING
                        val average = total / rateCount
                        // Bands are checked from the top down, so an average of exactly 2.0 lands
                        // in the 2.0–3.0 band, not the last one. An empty array gives 0/0, which
                        // is NaN and fails every test, so it shows "No Ratings".
                        if (average >= 4.5) {
                            tvAVG.text = "🔥 " + df.format(average)

                        } else if (average >= 3.0 && average < 4.5) {
                            tvAVG.text = "😋 " + df.format(average)

                        } else if (average >= 2.0 && average < 3.0) {
                            tvAVG.text = "✨ " + df.format(average)

                        } else if (average >= 1.0 && average <= 2.0) {
                            tvAVG.text = "🤢 " + df.format(average)

                        } else {
                            tvAVG.text = "No Ratings"
                        }
                    }
                }
                // Only a count of exactly one takes the singular, so 5 likes and 1 rater read "5
                // Likes   1 Rating".
                val rstring = if (rateList.size == 0 || rateList.size > 1) {
                    " Ratings"
                } else {
                    " Rating"
                }
                tvStats.text = likeCount.toString() + " Likes" + "   " + rateList.size
                    .toString() + rstring
                // The comments load only after stats succeed; if stats fail, neither media nor
                // comments are loaded.
                getComments()
            }.addOnFailureListener(GetStatsFailureListener)
    }

    override fun onDestroy() {
        // Releasing the player frees the decoder when the screen goes away. Safe calls cover photo
        // posts, which have no player; a screen closed before its post loaded has no views yet.
        if (this::vvVideo.isInitialized) vvVideo.player?.release()
        super.onDestroy()
    }

    /**
     * Shows the post media, then queries every comment whose postId matches and rebuilds the list
     * and adapter. Comments with empty text are dropped.
     */
    private fun getComments() {
        // Cleared first, so a reload after posting does not duplicate earlier entries.
        commentsList.clear()
        // Any type other than "photo" is treated as video, with imageUrl as the stream address.
        if (post.type == "photo") {
            vvVideo.visibility = View.GONE
            Glide.with(applicationContext).load(post.imageUrl)
                .centerCrop().into(ivPostMedia)
        } else {
            val videoUri = Uri.parse(post.imageUrl)
            val mediaItem = MediaItem.fromUri(videoUri)
            // A reload after a comment replaces the player, so the last one is released first.
            if (this::player.isInitialized) player.release()
            player = SimpleExoPlayer.Builder(this).build()
            player.setMediaItem(mediaItem)
            vvVideo.player = player

            // The video plays with no controls and loops one item, so it behaves like a moving
            // picture.
            vvVideo.hideController()
            vvVideo.useController = false
            vvVideo.player?.repeatMode = Player.REPEAT_MODE_ONE
            player.prepare()
            player.play()
        }

        FirebaseFirestore.getInstance()
            .collection("comments").whereEqualTo("postId", post.id).get()
            .addOnSuccessListener { commentSnapshots ->
                if (commentSnapshots.size() == 0) {
                    findViewById<TextView>(R.id.tvNoComments).visibility = View.VISIBLE
                } else {
                    for (snap in commentSnapshots) {
                        val comment = Comment()
                        comment.profileImageUrl = snap.get("profileImageUrl") as String?
                        comment.username = snap.get("userName") as String?
                        comment.text = snap.get("text") as String?
                        comment.profileId = snap.get("profileId") as String?
                        if (snap.get("receiverToken") != null) {
                            comment.receiverToken = snap.get("receiverToken") as String?
                        }
                        if (!comment.text.isEmpty()) {
                            commentsList.add(comment)
                        }
                    }
                    // The adapter receives the shared list object that sendCommentPushNotification
                    // later walks.
                    commentsAdapter =
                        PostCommentsAdapter(this, commentsList)
                    rvComments.adapter = commentsAdapter
                    findViewById<TextView>(R.id.tvNoComments).visibility = View.GONE

                }
            }.addOnFailureListener(GetCommentsFailureListener)
    }

    /**
     * Signed-in users get a stored comment document; success triggers getStats to reload the
     * counts and comments. For non-empty text, the owner gets a notification when the author is
     * someone else, and getCommentToken then sends the pushes. Signed-out users get a dialog
     * offering onboarding.
     */
    private fun postComment(message: String) {
        if (FirebaseAuth.getInstance().currentUser != null) {
            val prefs = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
            val comment = HashMap<String, Any>()
            comment["postId"] = post.id
            comment["profileId"] = FirebaseAuth.getInstance().currentUser!!.uid
            comment["userName"] =
                prefs.getString(App.PREF_KEY_USERNAME, "A Waver").toString()
            comment["firstName"] = prefs.getString(App.PREF_KEY_FIRSTNAME, "Name").toString()
            comment["lastName"] = prefs.getString(App.PREF_KEY_LASTNAME, "Unknown").toString()
            comment["profileImageUrl"] =
                prefs.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString()
            // The stored text is the field's raw content, while the message passed in was trimmed
            // by the click handler.
            comment["text"] = findViewById<EditText>(R.id.etComment).text.toString()
            comment["commentDate"] = ServerValue.TIMESTAMP
            // The commenter's own device token is kept on the comment, so later commenters can
            // push to them.
            comment["receiverToken"] =
                getSharedPreferences(App.PREF_KEY_USER_TOKEN, Context.MODE_PRIVATE).getString("token", "").toString()

            // The write is sent before the length check below runs.
            FirebaseFirestore.getInstance()
                .collection("comments")
                .add(comment)
                .addOnSuccessListener {
                    getStats()
                }

            if (findViewById<EditText>(R.id.etComment).text.toString().length > 0) {
                // An owner commenting on their own post skips the notification record, but their
                // keyboard is hidden and the field cleared here instead.
                if (FirebaseAuth.getInstance().currentUser!!.uid != post.profile) {
                    addCommentNotification()
                } else {
                    val imm =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.etComment).windowToken, 0)
                    findViewById<EditText>(R.id.etComment).setText("")
                }

                // Runs in both branches. For the owner, its sender skips the owner push and still
                // notifies the other commenters.
                getCommentToken(post, message)
            } else {
                Toast.makeText(
                    this,
                    "You didn't even say anything....",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Log in or create an account to view and comment on posts")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton("OK") { dialog, id ->
                    val intent = Intent(this, OnboardingActivity::class.java)
                    startActivity(intent)
                }
                .setNegativeButton("Not Now", PostCommentDialogListener)
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Stores a "comment" notification for the post owner and, once written, flags the owner as
     * having unread notifications. The message is read from the input field, which is still filled
     * here, because it is cleared only later in the push sender.
     */
    private fun addCommentNotification() {
        val prefs = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)

        val notification = HashMap<String, Any>()

        notification["postId"] = post.id
        notification["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        notification["receiverId"] = post.profile
        notification["senderName"] =
            prefs.getString(
                App.PREF_KEY_USERNAME,
                "Someone"
            ).toString()
        notification["message"] = findViewById<EditText>(R.id.etComment).text.toString().trim()
        notification["profileImageUrl"] =
            prefs.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString()
        notification["type"] = "comment"
        notification["notificationDate"] = FieldValue.serverTimestamp()
        notification["receiverToken"] = post.receiverToken
        notification["postMediaUrl"] = post.imageUrl

        FirebaseFirestore.getInstance()
            .collection("notifications")
            .add(notification)
            .addOnSuccessListener {
                setUnreadNotificationForReceiver(post.profile)
            }
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.etComment).windowToken, 0)
    }

    /**
     * Only video posts own a player, so photo posts have nothing to pause.
     */
    override fun onPause() {
        super.onPause()
        if(post.type == "video"){
            vvVideo.player?.pause()
        }
    }

    /**
     * Sends the comment push to the post owner unless the current user is the owner, then to every
     * other commenter who has a stored token. It clears the input field first.
     */
    private fun sendCommentPushNotification(
        postid: String,
        commentString: String
    ) {
        val prefs = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        // An id goes in only after a push is sent, so each commenter gets at most one push per
        // call.
        val notifiedProfileIds = arrayListOf<String>()
        // Clearing happens here, after the token lookup, so addCommentNotification has already
        // read the text.
        findViewById<EditText>(R.id.etComment).setText("")

        if (post.profile != FirebaseAuth.getInstance().currentUser?.uid) {
            val messageData = hashMapOf(
                "postid" to postid,
                "token" to token,
                "title" to prefs.getString(App.PREF_KEY_USERNAME, "Someone") + " commented",
                "body" to commentString
            )
            functions.getHttpsCallable("sendNotification").call(messageData)
                .continueWith(CommentNotificationContinuation)
        }

        // Notify every other commenter once, skipping the post owner and the current user
        for (comment in commentsList) {
            // Comments by the owner are skipped because the owner got the first push. For example,
            // comments by A, A, the owner, and C with no token produce one push, to A.
            if (comment.profileId != post.profile && notifiedProfileIds.contains(comment.profileId) == false
            ) {

                if (!comment.receiverToken.isNullOrEmpty()) {
                    if (comment.profileId != FirebaseAuth.getInstance().currentUser?.uid) {
                        val messageData = hashMapOf(
                            "postid" to postid,
                            "token" to comment.receiverToken,
                            "title" to prefs.getString(App.PREF_KEY_USERNAME, "Someone") + " commented",
                            "body" to commentString
                        )
                        functions.getHttpsCallable("sendNotification").call(messageData)
                            .continueWith(CommentReplyNotificationContinuation)
                        notifiedProfileIds.add(comment.profileId)
                    }
                }
            }
        }
    }

    /**
     * Sets the receiver's hasNotifications flag. The update fails if the wavers document does not
     * exist.
     */
    private fun setUnreadNotificationForReceiver(receiverId: String) {
        FirebaseFirestore.getInstance()
            .collection("wavers").document(receiverId)
            .update("hasNotifications", true)
            .addOnSuccessListener(UnreadSetSuccessListener)
            .addOnFailureListener(UnreadSetFailureListener)
    }

    /**
     * Opens the owner's profile by id for signed-in users; others get the same account-required
     * dialog as commenting.
     */
    private fun goProfile() {
        if (FirebaseAuth.getInstance().currentUser != null) {
            val goProfileIntent = Intent(this, ProfileActivity::class.java)
            goProfileIntent.putExtra("profile_id", post.profile)
            startActivity(goProfileIntent)
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Log in or sign up to view member profiles")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton("OK") { dialog, id ->
                    val intent = Intent(this, OnboardingActivity::class.java)
                    startActivity(intent)
                }
                .setNegativeButton("Not Now", GoProfileDialogListener)
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * The callback receives this activity; interstitial stays null until it is assigned, and
     * showInterstitial treats null as not loaded.
     */
    fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            getString(R.string.post_detail_interstitial_id),
            adRequest,
            InterstitialLoadCallback(this)
        )
    }


    private fun showInterstitial() {
        val prefs = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)

        // Show the ad for free accounts if it's loaded, otherwise just close.
        if (prefs.getInt(App.PREF_KEY_ACCOUNT_VALUE, 0) == 0) {
            if (interstitial != null) {
                interstitial!!.show(this)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Null until an ad has loaded; showInterstitial falls back to finishing the activity while it
     * is null.
     */
    var interstitial: InterstitialAd? = null
}
