/*
 * Shows a list of Post records as feed rows and handles liking, rating, deleting, commenting and
 * battle requests from each row. onBindViewHolder resets every view of a recycled holder and fills
 * it from the post and from the likes and ratings id lists passed in. A like or rating writes to
 * Firestore, then adds a "notifications" document, then reads the receiver's token into the shared
 * token field, then calls the "sendNotification" callable function. That field must be set before
 * the push call reads it, so each step starts only from the previous step's success listener.
 * Deleting and the two bottom sheets cast context to ProfileActivity, so any other context throws
 * there.
 */
package com.pridebex.foods.profile

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.battle.CreateBattleActivity
import com.pridebex.foods.comments.AddCommentActivity
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Post
import com.pridebex.foods.onboarding.OnboardingActivity
import com.pridebex.foods.util.Log
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * items are shown in list order; likes and ratings hold ids of posts the signed-in user has
 * already liked or rated, and they decide whether the like and rate icons start filled and
 * disabled.
 */
class ProfilePostsAdapter(val items: ArrayList<Post>, val likes: ArrayList<String>, val ratings: ArrayList<String>, val context: Context) : RecyclerView.Adapter<PostsViewHolder>() {

    /**
     * Read once, when the adapter is built; it is compared with post.profile to decide whether a
     * row gets the delete option.
     */
    val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
    /**
     * Both of these are the same list objects the caller passed in, not copies, so ids added here
     * after a successful write are also seen by the caller.
     */
    val userLikes = likes
    val userRatings = ratings

    /**
     * Shared by both push calls; the callable function's name is given at each call.
     */
    var functions: FirebaseFunctions = FirebaseFunctions.getInstance()
    /**
     * Set by getToken or getRateToken just before they start a push call, which reads it; every
     * post shares this one field, so it holds whichever receiver token was fetched last.
     */
    var token: String = ""

    /**
     * Loaded once and reused for the pop on both the like and the rate icon.
     */
    var pop: Animation = AnimationUtils.loadAnimation(context, R.anim.pop)


    override fun onCreateViewHolder(parent: ViewGroup, position: Int): PostsViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_fb_insta_row, parent, false)
        return PostsViewHolder(view)
    }

    /**
     * Holders are recycled, so every view state and listener is set again here on both branches of
     * each choice; a branch that skipped a reset would show the state of the post the holder
     * showed before.
     */
    override fun onBindViewHolder(holderPosts: PostsViewHolder, position: Int) {

        val post: Post = items[position]

        holderPosts.tvCaption?.text = post.caption
        holderPosts.tvUserName?.text = post.userName
        holderPosts.tvFullName.text = post.date
        // The count shown is the post's stored value; the local increment after a like is seen
        // only when the row is bound again.
        holderPosts.likeCount.text = post.likes.toString()

        // A new player is built on every bind and handed to the holder, after the last bind's is
        // released; photo rows get one too but never receive media.
        holderPosts.releasePlayer()
        val player = SimpleExoPlayer.Builder(context).build()

        holderPosts.player = player

        // Captured by the three comment-screen listeners below with their value at bind time; a
        // like or rating made later reaches those extras only after the row is bound again.
        var hasLiked: Boolean = false
        var hasRated: Boolean = false

        // RATINGS
        if (post.ratings.isNotEmpty()) {

            // Ratings [5.0, 4.0, 4.0] sum to 13.0, and 13.0 / 3 is 4.333..., which lands in the
            // 3.0 to 4.5 band and shows as "4.34".
            var avg = 0.0
            // Never zero here, because this branch runs only for a non-empty list.
            val count = post.ratings.size

            for (r in post.ratings) {
                avg += r.toDouble()
            }

            avg /= count

            val df = DecimalFormat("#.00")
            // CEILING rounds up at the second decimal, so 4.333... becomes "4.34"; a value that is
            // already exact, such as 4.5, shows as "4.50".
            df.roundingMode = RoundingMode.CEILING

            Log.d("AVGRATE", avg.toString())

            // The band is picked from the unrounded average; exactly 2.0 matches the 2.0 to 3.0
            // branch first, because it is tested before the one that also includes 2.0.
            if (avg >= 4.5) {

                holderPosts.tvRatings.text = "\uD83D\uDD25 " + df.format(avg)
            } else if (avg >= 3.0 && avg < 4.5) {

                holderPosts.tvRatings.text = "\uD83D\uDE0B " + df.format(avg)
            } else if (avg >= 2.0 && avg < 3.0) {

                holderPosts.tvRatings.text = "\u2728 " + df.format(avg)
            } else if (avg >= 1.0 && avg <= 2.0) {

                holderPosts.tvRatings.text = "\uD83E\uDD22 " + df.format(avg)
            }
            // Needed because a recycled row may still carry the grey set by the no-ratings branch.
            holderPosts.tvRatings.setTextColor(holderPosts.ratingsColor)
        } else {
            holderPosts.tvRatings.text = "No ratings"
            // Set the TextView color to grey
            holderPosts.tvRatings.setTextColor(ContextCompat.getColor(context, R.color.grey))

        }


        // Only posts whose owner id equals the current user's id get the options icon, and tapping
        // it asks before deleting.
        if (post.profile == currentUserId) {
            holderPosts.ivPostOptions.visibility = View.VISIBLE
            holderPosts.ivPostOptions.setOnClickListener {
                confirmDeletePost(post.id)
            }
        }

        // The 0.1 thumbnail shows a tenth-size image while the full one loads.
        Glide.with(context)
            .load(post.profileImageUrl)
            .thumbnail(0.1f)
            .centerCrop()
            .into(holderPosts.ivProfilePhoto)

        holderPosts.ivProfilePhoto.visibility = View.VISIBLE

        // Any type other than "photo" is treated as video, and imageUrl then holds the video's
        // URL.
        if (post.type == "photo") {
            // Photo rows hide the video view and the mute icon; the player built above is left
            // with no media item.
            holderPosts.vvVideo.visibility = View.GONE
            holderPosts.ivPostPhoto.visibility = View.VISIBLE
            holderPosts.ivMute.visibility = View.GONE

            Glide.with(context)
                    .load(post.imageUrl)
                    .thumbnail(0.1f)
                .override(200, 200)
                .centerCrop()
                    .into(holderPosts.ivPostPhoto)

            } else {
            holderPosts.ivPostPhoto.visibility = View.GONE
            holderPosts.vvVideo.visibility = View.VISIBLE
            holderPosts.ivMute.visibility = View.VISIBLE

            // The mute toggle is handled by the holder, which owns the player.
            holderPosts.ivMute.setOnClickListener {
                holderPosts.toggleVideoVolume()
            }

            val videoUri = Uri.parse(post.imageUrl)
            val mediaItem = MediaItem.fromUri(videoUri)

            // REPEAT_MODE_ONE loops the one item; the default controller is turned off, so the
            // surface tap listener below is the only play and pause control here.
            holderPosts.player.setMediaItem(mediaItem)
            holderPosts.player.repeatMode = Player.REPEAT_MODE_ONE
            holderPosts.vvVideo.player = holderPosts.player
            holderPosts.vvVideo.useController = false

            // prepare() loads the item, but nothing in this method starts playback.
            holderPosts.player.prepare()
        }

        // videoSurfaceView may be null, in which case the ?. skips adding the listener; the tap
        // toggles between play and pause.
        holderPosts.vvVideo.videoSurfaceView?.setOnClickListener {
            if (holderPosts.vvVideo.player?.isPlaying == true) {
                holderPosts.vvVideo.player?.pause()
            } else {
                holderPosts.vvVideo.player?.play()
            }
        }

        // Signed-in users open ProfileActivity with the post owner's id and the video pauses;
        // signed-out users get a dialog whose OK opens OnboardingActivity.
        holderPosts.ivProfilePhoto.setOnClickListener {
            val auth = FirebaseAuth.getInstance()

            if (auth.currentUser != null) {
                val intent = Intent(context, ProfileActivity::class.java)
                intent.putExtra("profile_id", post.profile)
                context.startActivity(intent)

                holderPosts.vvVideo.player?.pause()
            } else {
                val builder = AlertDialog.Builder(context)
                // setCancelable(false) means a back press or a touch outside does not close the
                // dialog; only the buttons do, and "Not Now" just closes it.
                builder.setMessage("Log in or sign up to view member profiles")
                    .setTitle("Account Required")
                    .setCancelable(false)
                    .setPositiveButton("OK") { _, _ ->
                        val intent = Intent(context, OnboardingActivity::class.java)
                        context.startActivity(intent)
                    }
                    .setNegativeButton("Not Now") { _, _ ->

                    }

                // Create the Alert dialog
                val alertDialog: AlertDialog = builder.create()
                alertDialog.show()

            }
        }

        // Signed-in users get the rating sheet from ratePost, which is not shown on their own
        // posts; signed-out users get the account dialog.
        holderPosts.ivRatePost.setOnClickListener {
            val auth = FirebaseAuth.getInstance()
            if (auth.currentUser != null) {
                ratePost(post, holderPosts.ivRatePost)

            } else {
                val builder = AlertDialog.Builder(context)
                builder.setMessage("Log in or sign up to rate ${post.userName}'s waves")
                    .setTitle("Account Required")
                    .setCancelable(false)
                    .setPositiveButton("OK") { _, _ ->
                        val intent = Intent(context, OnboardingActivity::class.java)
                        context.startActivity(intent)
                    }
                    .setNegativeButton("Not Now") { _, _ ->

                    }

                // Create the Alert dialog
                val alertDialog: AlertDialog = builder.create()
                alertDialog.show()

            }

        }

        // A post already in userLikes gets the filled, tinted icon and is disabled, so it cannot
        // be liked twice; otherwise the outline icon, tint and enabled state are restored for a
        // recycled row.
        if (userLikes.contains(items[position].id)) {
            holderPosts.ivLikePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_favorite_filled))
            holderPosts.ivLikePost.setColorFilter(ContextCompat.getColor(context, R.color.fave), PorterDuff.Mode.SRC_IN)
            holderPosts.ivLikePost.isEnabled = false
            hasLiked = true
        } else {
            holderPosts.ivLikePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_favorite))
            holderPosts.ivLikePost.clearColorFilter()
            holderPosts.ivLikePost.isEnabled = true
        }

        // Same rule for ratings: a rated post's icon is yellow, filled and disabled, otherwise it
        // is reset.
        if (userRatings.contains(items[position].id)) {
            holderPosts.ivRatePost.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            holderPosts.ivRatePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            holderPosts.ivRatePost.isEnabled = false
            hasRated = true
        } else {
            holderPosts.ivRatePost.clearColorFilter()
            holderPosts.ivRatePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate))
            holderPosts.ivRatePost.isEnabled = true
        }


        // The icon is filled, disabled and animated before either write finishes, and the failure
        // listeners only log, so the icon stays filled if a write fails.
        holderPosts.ivLikePost.setOnClickListener {
            val auth = FirebaseAuth.getInstance()

            if (auth.currentUser != null) {
                // Update UI on the view
                holderPosts.ivLikePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_favorite_filled))
                holderPosts.ivLikePost.setColorFilter(ContextCompat.getColor(context, R.color.fave), PorterDuff.Mode.SRC_IN)
                holderPosts.ivLikePost.isEnabled = false
                it.startAnimation(pop)
                App.playLikeSound(context)


                //Likes collection
                FirebaseFirestore.getInstance()
                        .collection("wavers")
                        .document(FirebaseAuth.getInstance().currentUser!!.uid)
                        .update("likes", FieldValue.arrayUnion(post.id))
                        .addOnSuccessListener {
                            Log.d("BUTTER", "ITEM ADDED")
                            // The id reaches userLikes only when the user-document write succeeds,
                            // so after a failed write a rebind shows the like icon as enabled
                            // again.
                            userLikes.add(post.id)
                        }
                        .addOnFailureListener {
                            Log.d("BUTTER", "FAILED ADDING ITEM LIKE")
                        }

                //Post collection
                FirebaseFirestore.getInstance()
                        .collection("post")
                        .document(post.id)
                        .update("likes_array", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser!!.uid))
                        .addOnSuccessListener {
                            Log.d("BUTTER", "ITEM ADDED")
                            // The count and the like notification depend only on the post-document
                            // write; the user-document write has no effect on them.
                            post.likes++
                            // Send the notification
                            sendNotification(post)


                        }
                        .addOnFailureListener {
                            Log.d("BUTTER", "FAILED ADDING ITEM LIKE")
                        }

            } else {

                val builder = AlertDialog.Builder(context)
                builder.setMessage("Log in or sign up to like posts and interact with other members")
                    .setTitle("Account Required")
                    .setCancelable(false)
                    .setPositiveButton("OK") { _, _ ->
                        val intent = Intent(context, OnboardingActivity::class.java)
                        context.startActivity(intent)
                    }
                    .setNegativeButton("Not Now") { _, _ ->

                    }

                // Create the Alert dialog
                val alertDialog: AlertDialog = builder.create()
                alertDialog.show()

            }
        }

        // Signed-in users get the more-options sheet for this row's post; signed-out users get the
        // account dialog.
        holderPosts.ivMoreOptions.setOnClickListener {
            val auth = FirebaseAuth.getInstance()

            if (auth.currentUser != null) {
                showMoreOptions(items[position])
            } else {
                val builder = AlertDialog.Builder(context)
                builder.setMessage("Log in or sign up to like posts and interact with other members")
                    .setTitle("Account Required")
                    .setCancelable(false)
                    .setPositiveButton("OK") { _, _ ->
                        val intent = Intent(context, OnboardingActivity::class.java)
                        context.startActivity(intent)
                    }
                    .setNegativeButton("Not Now") { _, _ ->
                        // Handle cancelation
                    }

                // Create the Alert dialog
                val alertDialog: AlertDialog = builder.create()
                alertDialog.show()
            }
        }


        // The whole row, the photo and the comment icon each open AddCommentActivity with the post
        // and the two bind-time flags, and pause the video.
        holderPosts.itemView.setOnClickListener {
            val intent = Intent(context, AddCommentActivity::class.java)
            intent.putExtra("post", items[position])
            intent.putExtra("hasRatedPost", hasRated)
            intent.putExtra("hasLikedPost", hasLiked)
            context.startActivity(intent)

            holderPosts.vvVideo.player?.pause()
        }
        holderPosts.ivPostPhoto.setOnClickListener {
            val intent = Intent(context, AddCommentActivity::class.java)
            intent.putExtra("post", items[position])
            intent.putExtra("hasRatedPost", hasRated)
            intent.putExtra("hasLikedPost", hasLiked)
            context.startActivity(intent)

            holderPosts.vvVideo.player?.pause()
        }
        holderPosts.ivPostComment.setOnClickListener {
            val intent = Intent(context, AddCommentActivity::class.java)
            intent.putExtra("post", items[position])
            intent.putExtra("hasRatedPost", hasRated)
            intent.putExtra("hasLikedPost", hasLiked)
            context.startActivity(intent)

            holderPosts.vvVideo.player?.pause()
        }
        // A listener is added on every bind; each one pauses the video when the row leaves the
        // window, such as when it scrolls off screen.
        holderPosts.itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {

            }

            override fun onViewDetachedFromWindow(v: View) {

                // Pausing here stops an off-screen row from playing sound.
                holderPosts.vvVideo.player?.pause()
            }
        })
    }


    /**
     * Called only from the rating sheet's buttons, with one of 1.0, 2.0, 3.0, 3.5, 4.0, 4.5 or
     * 5.0.
     */
    private fun submitRating(rating: Double, post: Post) {
        // The local append makes the next bind's average include the rating.
        post.ratings.add(rating)

        // Update user document
        FirebaseFirestore.getInstance()
            .collection("wavers")
            .document(FirebaseAuth.getInstance().currentUser!!.uid)
            .update("ratings", FieldValue.arrayUnion(post.id))
            .addOnSuccessListener {
                Log.d("BUTTER RATE", "ITEM ADDED")
            }
            .addOnFailureListener {
                Log.d("BUTTER RATE", "FAILED ADDING ITEM LIKE")
            }

        // Update post document. (Array of users and integers) The rating is added to the stored
        // list as it stands at write time, so ratings that other members gave since this list was
        // loaded are kept. arrayUnion would merge equal values: an existing [4.0] plus a new 4.0
        // must stay [4.0, 4.0].
        val postRef = FirebaseFirestore.getInstance().collection("post").document(post.id)
        // Firestore may run the transaction function more than once if the document changes during
        // it, so the function reads and writes only through transaction, and each run appends to a
        // fresh read.
        FirebaseFirestore.getInstance()
            .runTransaction<Void> { transaction ->
                val stored = transaction.get(postRef).get("rates_array_integers") as ArrayList<Number>? ?: ArrayList()
                stored.add(rating)
                // The rater's id goes into "rates_array" with arrayUnion, so each user appears
                // there once.
                transaction.update(postRef, "rates_array", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                    "rates_array_integers", stored)
                // The Void transaction has no result to give back, so the function returns null.
                null
            }
            .addOnSuccessListener {
                Log.d("BUTTER RATE FRFRFR", "ITEMs ADDED")
                // Send the notification
                sendRateNotification(post, rating)
                // App.ratings and userRatings get the post id only after the post document update
                // succeeds, independent of the user-document write above.
                App.ratings.add(post.id)
                userRatings.add(post.id)

            }
            .addOnFailureListener {
                Log.d("BUTTER RATE", "FAILED ADDING ITEM LIKE")
            }
    }

    /**
     * The count follows items, so anything that adds or removes items must also tell the adapter.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * On success the activity reloads the profile; items is not edited here. The cast throws if
     * context is not a ProfileActivity.
     */
    private fun deletePost(postId: String) {
        FirebaseFirestore.getInstance()
                .collection("post")
                .document(postId)
                .delete()
                .addOnSuccessListener {
                    (context as ProfileActivity).getProfile()
                }
    }


    /**
     * Only the DELETE button calls deletePost; KEEP POST just closes the dialog.
     */
    private fun confirmDeletePost(postId: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Delete this post?")
        builder.setMessage("You won't be able to get it back if you do!")
        builder.setPositiveButton("DELETE") { _, _ ->
            deletePost(postId)
        }
        builder.setNegativeButton("KEEP POST") { _, _ ->
            // User clicked the No button
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Called once the post-document like write succeeds. It builds a "like" notification document,
     * and only if that add succeeds does getToken fetch the receiver's token and send the push.
     */
    fun sendNotification(post: Post) {
        val sharedPreferences = context.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        val notification = HashMap<String, Any?>()
        notification["postId"] = post.id
        notification["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        notification["receiverId"] = post.profile
        // The stored username is used, with "Someone" when none is saved; the same value starts
        // the push title.
        notification["senderName"] = sharedPreferences.getString(App.PREF_KEY_USERNAME, "Someone").toString()
        notification["message"] = ""
        notification["profileImageUrl"] = sharedPreferences.getString(App.PREF_KEY_PROFILE_PHOTO_URL,"").toString()
        notification["type"] = "like"
        // serverTimestamp() is filled in by the server when the document is written, not from the
        // device clock.
        notification["notificationDate"] = FieldValue.serverTimestamp()
        notification["receiverToken"] = post.receiverToken
        notification["postMediaUrl"] = post.imageUrl

        FirebaseFirestore.getInstance()
            .collection("notifications")
            .add(notification)
            .addOnSuccessListener {

                // Call cloud function to send a push notification
                getToken(post)
            }
    }

    /**
     * Same chain as sendNotification for a rating; its message is the rating's Double text, so 3.5
     * gives "3.5/5" and 4.0 gives "4.0/5".
     */
    private fun sendRateNotification(post: Post, rating: Double) {
        val sharedPreferences = context.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        val notification = HashMap<String, Any?>()
        notification["postId"] = post.id
        notification["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        notification["receiverId"] = post.profile
        notification["senderName"] = sharedPreferences.getString(App.PREF_KEY_USERNAME, "Someone").toString()
        notification["message"] = "$rating/5"
        notification["profileImageUrl"] = sharedPreferences.getString(App.PREF_KEY_PROFILE_PHOTO_URL,"").toString()
        notification["type"] = "rate"
        notification["notificationDate"] = FieldValue.serverTimestamp()
        notification["receiverToken"] = post.receiverToken
        notification["postMediaUrl"] = post.imageUrl

        FirebaseFirestore.getInstance()
            .collection("notifications")
            .add(notification)
            .addOnSuccessListener {

                // Call cloud function to send a push notification
                getRateToken(post, rating)
            }
    }

    /**
     * Sends the token field as it stands, so it must run after getToken has set it; the title is
     * the sender's saved username followed by " liked your post".
     */
    private fun sendPushNotification(post: Post, comment: String): Task<String> {
        val sharedPreferences = context.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)

        val data = hashMapOf(
            "postid" to post.id,
            "token" to token,
            "title" to sharedPreferences.getString(App.PREF_KEY_USERNAME, "Someone") + " liked your post",
            "body" to "\uD83D\uDD25\uFE0F"
        )
        // An exception in the continueWith lambda, such as result data that is not a String, makes
        // the returned task fail; callers check only that outcome.
        return functions
            .getHttpsCallable("sendNotification")
            .call(data)
            .continueWith { task ->
                task.result?.data as String
            }
    }

    /**
     * The body is chosen by exact Double equality, which matches the fixed values ratePost passes;
     * any other value gets an empty body.
     */
    private fun sendPushRateNotification(post: Post, rating: Double): Task<String> {
        val sharedPreferences = context.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        // rate-emoji
        val msg = if (rating == 1.0) {
            "\u2B50\uFE0F"
        } else if (rating == 2.0) {
            "\u2B50\uFE0F\u2B50\uFE0F"
        } else if (rating == 3.0) {
            "\u2B50\uFE0F\u2B50\uFE0F\u2B50\uFE0F"
        } else if (rating == 3.5) {
            "\u2B50\uFE0F\u2B50\uFE0F\u2B50\u2728\uFE0F"
        } else if (rating == 4.0) {
            "\u2B50\uFE0F\u2B50\uFE0F\u2B50\uFE0F\u2B50\uFE0F"
        } else if (rating == 4.5) {
            "\u2B50\uFE0F\u2B50\uFE0F\u2B50\u2B50\uFE0F\u2728"
        } else if (rating == 5.0) {
            "\u2B50\uFE0F\u2B50\uFE0F\u2B50\uFE0F\u2B50\uFE0F\u2B50\uFE0F"
        } else {
            ""
        }

        // Same payload as sendPushNotification, except for the title's ending and the rating-based
        // body.
        val data = hashMapOf(
            "postid" to post.id,
            "token" to token,
            "title" to sharedPreferences.getString(App.PREF_KEY_USERNAME, "Someone") + " rated your plate",
            "body" to msg
        )
        return functions
            .getHttpsCallable("sendNotification")
            .call(data)
            .continueWith { task ->
                task.result?.data as String
            }
    }

    /**
     * The receiver's id and name go to CreateBattleActivity as extras.
     */
    fun startBattle(profileId: String, userName: String) {
        val intent = Intent(context, CreateBattleActivity::class.java).apply {
            putExtra("RECEIVER_ID", profileId) // Pass the receiver's ID
            putExtra("RECEIVER_NAME", userName) // Optionally pass the receiver's name
        }
        context.startActivity(intent)
    }

    /**
     * The cast throws if context is not a ProfileActivity, and each !! throws if the sheet layout
     * lacks that view id.
     */
    private fun showMoreOptions(post: Post) {
        val dialogView = BottomSheetDialog(context as ProfileActivity)
        dialogView.setContentView(R.layout.layout_more_options_sheet)

        // Reference to views
        val tvHeading = dialogView.findViewById<TextView>(R.id.tv_bottom_sheet_heading)!!
        tvHeading.text = post.userName
        // The battle button starts a battle only when the post has a username, but it closes the
        // sheet either way.
        val btnBattle = dialogView.findViewById<TextView>(R.id.btnBattle)!!
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)!!

        // Set click listeners
        btnBattle.setOnClickListener {

            // Start CreateBattleActivity
            post.userName?.let { name -> startBattle(post.profile, name) }
            dialogView.dismiss()
        }

        btnCancel.setOnClickListener {

            dialogView.dismiss()
        }

        // Show the dialog
        dialogView.show()
    }

    /**
     * Each of the seven value buttons calls submitRating with its fixed value, then updates the
     * row's rate icon, closes the sheet, pops the icon and plays the rate sound.
     */
    private fun ratePost(post: Post, image: ImageView) {
        val dialogView = BottomSheetDialog(context as ProfileActivity)
        dialogView.setContentView(R.layout.layout_rating_sheet)
        val tvHeading = dialogView.findViewById<TextView>(R.id.tv_bottom_sheet_heading)!!
        // The heading text has the same form as the signed-out dialog message in onBindViewHolder.
        tvHeading.text = "Rate ${post.userName}'s waves"

        val btnRate1 = dialogView.findViewById<TextView>(R.id.btnRate1)!!
        val btnRate2 = dialogView.findViewById<TextView>(R.id.btnRate2)!!
        val btnRate3 = dialogView.findViewById<TextView>(R.id.btnRate3)!!
        val btnRate35 = dialogView.findViewById<TextView>(R.id.btnRate35)!!
        val btnRate4 = dialogView.findViewById<TextView>(R.id.btnRate4)!!
        val btnRate45 = dialogView.findViewById<TextView>(R.id.btnRate45)!!
        val btnRate5 = dialogView.findViewById<TextView>(R.id.btnRate5)!!
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)!!

        // Set click listeners
        btnRate1.setOnClickListener {
            // Handle 1-star rating
            submitRating(1.0, post)
            // The icon is filled, tinted and disabled at once, before submitRating's writes
            // finish, and it is not restored if they fail; the other six buttons repeat these
            // steps with their own value.
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false

            // Close the dialog
            dialogView.dismiss()
            // Open rated animation
            image.startAnimation(pop)
            //play rate sound
            App.playRateSound(context)
        }

        btnRate2.setOnClickListener {
            // Handle 2-star rating
            submitRating(2.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false

            // Close the dialog
            dialogView.dismiss()
            // Open rated animation
            image.startAnimation(pop)
            //play rate sound
            App.playRateSound(context)
        }

        btnRate3.setOnClickListener {
            // Handle 3-star rating
            submitRating(3.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            // Close the dialog
            dialogView.dismiss()
            // Open rated animation
            image.startAnimation(pop)
            //play rate sound
            App.playRateSound(context)
        }

        btnRate35.setOnClickListener {
            // Handle 3.5-star rating
            submitRating(3.5, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            // Close the dialog
            dialogView.dismiss()
            // Open rated animation
            image.startAnimation(pop)
            //play rate sound
            App.playRateSound(context)
        }

        btnRate4.setOnClickListener {
            // Handle 4-star rating
            submitRating(4.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            // Close the dialog
            dialogView.dismiss()
            // Open rated animation
            image.startAnimation(pop)
            //play rate sound
            App.playRateSound(context)
        }

        btnRate45.setOnClickListener {
            // Handle 4.5-star rating
            submitRating(4.5, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            // Close the dialog
            dialogView.dismiss()
            // Open rated animation
            image.startAnimation(pop)
            //play rate sound
            App.playRateSound(context)
        }

        btnRate5.setOnClickListener {
            // Handle 5-star rating
            submitRating(5.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            // Close the dialog
            dialogView.dismiss()
            // Open rated animation
            image.startAnimation(pop)
            //play rate sound
            App.playRateSound(context)
        }

        // Cancel closes the sheet without writing anything.
        btnCancel.setOnClickListener {
            // Dismiss the dialog when the cancel button is clicked
            dialogView.dismiss()
        }

        // The sheet is built for every post but shown only when the post is not the current user's
        // own, so tapping rate on one's own post does nothing visible.
        if (post.profile == FirebaseAuth.getInstance().currentUser?.uid) {
            // Doesn't show
        } else {
            // Show the dialog
            dialogView.show()
        }


    }

    /**
     * The receiver's user document is read first; the callback then stores the token and starts
     * the push. The return statement runs before that callback, and the caller in this class does
     * not use the value.
     */
    private fun getToken(post: Post): String {
        FirebaseFirestore.getInstance()
            .collection("wavers")
            .document(post.profile)
            .get()
            .addOnSuccessListener {
                // When the user document has no "token" string, the post's own receiverToken is
                // used.
                if (it.getString("token") == null) {
                    token = post.receiverToken
                } else {
                    // get receiver's token
                    token = it.get("token") as String
                }
                // Push failures are logged only when they are FirebaseFunctionsException; any
                // other failure is dropped.
                sendPushNotification(post, "").addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        val e = task.exception
                        if (e is FirebaseFunctionsException) {
                            Log.d("BUTTER", e.message.toString())
                        }
                    }
                }
                Log.d("SLUTOKEN", "token set")
            }
        return token
    }

    /**
     * Same read, fallback and push as getToken, but it passes the rating on to
     * sendPushRateNotification.
     */
    private fun getRateToken(post: Post, rating: Double): String {
        FirebaseFirestore.getInstance()
            .collection("wavers")
            .document(post.profile)
            .get()
            .addOnSuccessListener {
                // Same fallback as getToken: no "token" string in the document means
                // post.receiverToken is used.
                if (it.getString("token") == null) {
                    token = post.receiverToken
                } else {
                    // get receiver's token
                    token = it.get("token") as String
                }
                // The push reads the token field just set above, so the assignment must stay
                // before this call.
                sendPushRateNotification(post, rating).addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        val e = task.exception
                        if (e is FirebaseFunctionsException) {
                            Log.d("BUTTER", e.message.toString())
                        }
                    }
                }
                Log.d("SLUTOKEN", "token set")
            }
        return token
    }
}
