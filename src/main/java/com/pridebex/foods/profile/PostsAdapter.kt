/*
 * Shows a list of posts in a RecyclerView and handles what a viewer does with each row: rating,
 * deleting their own post, reporting or blocking, starting a battle, and sending like and rate
 * notifications. onBindViewHolder fills a row from items, marks it liked or rated by looking up
 * the post id in userLikes and userRatings, and hands the adapter, holder and position to click
 * listener objects. A rating goes through submitRating, which writes to Firestore and, once its
 * transaction commits, calls sendRateNotification; that stores a notification document, then
 * getRateToken loads the post owner's token into the shared token field, and only then does
 * sendPushRateNotification call the sendNotification cloud function. sendNotification, getToken
 * and sendPushNotification form the same chain for likes. Blocking updates App.blocked and two
 * Firestore arrays, then drops the post from items once the user confirms.
 */
package com.pridebex.foods.profile

import android.content.Context
import android.content.DialogInterface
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
import com.pridebex.foods.main.App
import com.pridebex.foods.main.MainActivity
import com.pridebex.foods.model.Post
import com.pridebex.foods.util.Log
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * items is the list on screen and is changed in place when content is blocked; likes and ratings
 * hold ids of posts the signed-in user has already liked or rated. context must be a MainActivity,
 * because showMoreOptions and ratePost cast it to one for their bottom sheets.
 */
class PostsAdapter(val items: ArrayList<Post>, val likes: ArrayList<String>, val ratings: ArrayList<String>, val context: Context)
    : RecyclerView.Adapter<PostsViewHolder>() {

    /**
     * Same list object as likes, not a copy, so lookups here see whatever the caller adds to that
     * list.
     */
    val userLikes = likes
    /**
     * Read once when the adapter is built and null when nobody is signed in; then no post's
     * profile matches it and every row hides the delete option.
     */
    val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
    var functions: FirebaseFunctions = FirebaseFunctions.getInstance()
    /**
     * Push token of a post owner, shared by every notification chain in this adapter; getToken and
     * getRateToken set it right before the push call reads it, so each new chain overwrites the
     * value left by the last one.
     */
    var token = ""
    /**
     * Same list object as ratings; submitRating appends to it after a committed transaction, which
     * also changes the caller's list.
     */
    val userRatings = ratings
    /**
     * Loaded once and replayed on a row's rate icon after each score is chosen.
     */
    var pop: Animation = AnimationUtils.loadAnimation(context, R.anim.pop)

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): PostsViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_fb_insta_row, parent, false)
        return PostsViewHolder(view)
    }

    /**
     * Reporting blocks the post by its own id, while showBlockUserDialog blocks by the author's
     * profile id; either one reaches blockContent only when the positive button is pressed.
     */
    fun showReportPostDialog(post: Post) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Abusive, offensive, or inappropriate posts will be reviewed and reviewed by Pridebex Foods within 24 hours if we find the content to be against our community guidelines")
                .setTitle("Report Post")
                .setPositiveButton("Report",
                        DialogInterface.OnClickListener { _, _ -> blockContent(post.id, post) })
        val dialog = builder.create()
        dialog.show()
    }

    fun showBlockUserDialog(post: Post) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Blocking this user will remove them from your feeds")
                .setTitle("Block User")
                .setPositiveButton("Block",
                        DialogInterface.OnClickListener { _, _ -> blockContent(post.profile, post) })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * contentId is added to App.blocked at once, before either Firestore write finishes, and the
     * two updates run side by side without waiting on each other. arrayUnion stores an id only
     * once, so blocking the same id twice leaves one entry. A signed-in user is required, since
     * the uid is read with !!.
     */
    fun blockContent(contentId: String, post: Post) {
        App.blocked.add(contentId)

        FirebaseFirestore.getInstance().collection("wavers")
                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                .update("blocked", FieldValue.arrayUnion(contentId))
                .addOnSuccessListener(BlockContentSuccess)
                .addOnFailureListener(BlockContentFailure)

        FirebaseFirestore.getInstance().collection("blockedContent")
                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                .update("blockedContent", FieldValue.arrayUnion(contentId))
                .addOnSuccessListener(BlockedContentCollectionSuccess)
                .addOnFailureListener(BlockedContentCollectionFailure)

        // The post leaves items only when OK is pressed; if the dialog is dismissed another way
        // the row stays visible, although its id is already in App.blocked.
        val builder = AlertDialog.Builder(context)
        builder.setMessage("If this was a post, it will be reviewed. If this was a user, you will no see their posts in the future. You can unblock them later by viewing their profile.")
                .setTitle("Content Blocked")
                .setPositiveButton("OK",
                        DialogInterface.OnClickListener { _, _ ->
                            items.remove(post)
                            // The removed post's index is not tracked here, so every row is
                            // rebound.
                            notifyDataSetChanged()
                        })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Rows are recycled between posts, so each bind resets everything an earlier post may have
     * changed on this holder: visibility, color filters, enabled state and click listeners.
     * Listeners get the adapter position as it is at bind time.
     */
    override fun onBindViewHolder(holderPosts: PostsViewHolder, position: Int) {

        val post: Post = items[position]

        holderPosts.tvCaption?.text = post.caption
        holderPosts.tvUserName?.text = post.userName
        holderPosts.tvFullName.text = post.date
        holderPosts.likeCount.text = post.likes.toString()

        // The last bind's player is released before the next is built.
        holderPosts.releasePlayer()
        // A new player is built on every bind, photo rows included; only the video branch below
        // attaches it to vvVideo.
        val player = SimpleExoPlayer.Builder(context).build()

        holderPosts.player = player

        // The shown score is the plain mean of all stored scores, e.g. 4.0, 5.0 and 3.0 sum to
        // 12.0 and divide by 3 to give 4.0.
        if (post.ratings.isNotEmpty()) {
            var sum = 0.0
            val divisor = post.ratings.size
            for (rate in post.ratings) {
                sum += rate.toDouble()
            }

            val df = DecimalFormat("#.00")
            // CEILING rounds the shown mean up at the second decimal, so 3.333… is shown as 3.34,
            // and "#.00" always prints two decimals, e.g. 4.0 as 4.00.
            df.roundingMode = RoundingMode.CEILING

            val avgRate = sum / divisor
            Log.d("AVGRATE", avgRate.toString())

            // The mean picks a prefix symbol by band, checked top down: 4.5 and above, 3.0 up to
            // 4.5, 2.0 up to 3.0, then 1.0 up to 2.0. Exactly 3.0 lands in the second band and
            // exactly 2.0 in the third. Example: scores 4.0 and 5.0 average 4.5 and show the first
            // band's symbol with 4.50.
            if (avgRate >= 4.5) {
                holderPosts.tvRatings.text = "\uD83D\uDD25 ${df.format(avgRate)}"

            } else if (avgRate >= 3.0 && avgRate < 4.5) {
                holderPosts.tvRatings.text = "\uD83D\uDE0B ${df.format(avgRate)}"

            } else if (avgRate >= 2.0 && avgRate < 3.0) {
                holderPosts.tvRatings.text = "\u2728 ${df.format(avgRate)}"

            } else if (avgRate in 1.0..2.00) {
                holderPosts.tvRatings.text = "\uD83E\uDD22 ${df.format(avgRate)}"

            }
            holderPosts.tvRatings.setTextColor(holderPosts.ratingsColor)
        } else {
            holderPosts.tvRatings.text = "No ratings"
            holderPosts.tvRatings.setTextColor(ContextCompat.getColor(context, R.color.grey))

        }

        // Only the author sees the options icon, which leads to the delete confirmation; other
        // rows clear its listener as well as hiding it, so a recycled row keeps no delete action
        // from an earlier post.
        if (post.profile == currentUserId) {
            holderPosts.ivPostOptions.visibility = View.VISIBLE

            holderPosts.ivPostOptions.setOnClickListener {
                confirmDeletePost(post.id)
            }
        } else {
            holderPosts.ivPostOptions.visibility = View.GONE
            holderPosts.ivPostOptions.setOnClickListener(null)
        }

        // The profile photo is loaded for every row; the low-resolution thumbnail shows first
        // while the full image loads.
        Glide.with(context)
                .load(post.profileImageUrl)
                .thumbnail(0.1f)
                .centerCrop()
                .into(holderPosts.ivProfilePhoto)
        holderPosts.ivProfilePhoto.visibility = View.VISIBLE

        // Any type other than "photo" is treated as a video, with imageUrl holding the video
        // address.
        if (post.type == "photo") {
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
            // Toggle the video sound
            holderPosts.ivMute.setOnClickListener(VideoVolumeClickListener(holderPosts))
            // The player loops the single item with its on-screen controls hidden; prepare() only
            // loads the media and nothing here starts playback.
            val vidUri = Uri.parse(post.imageUrl)
            val mediaItem = MediaItem.fromUri(vidUri)
            holderPosts.player.setMediaItem(mediaItem)
            holderPosts.player.repeatMode = Player.REPEAT_MODE_ONE
            holderPosts.vvVideo.player = holderPosts.player
            holderPosts.vvVideo.useController = false
            holderPosts.player.prepare()
        }

        // Tapping the video toggles playback
        holderPosts.vvVideo.videoSurfaceView?.setOnClickListener(VideoTapListener(holderPosts))

        holderPosts.ivProfilePhoto.setOnClickListener(ProfileClickListener(this, position, holderPosts))

        holderPosts.ivRatePost.setOnClickListener(RateClickListener(this, position, holderPosts))

        // These flags capture the like and rate state at bind time and are handed to
        // CommentClickListener; they do not change if the user likes or rates after the bind.
        var likedPost = false
        var ratedPost = false


        // A liked post gets the filled, tinted heart and a disabled button, so this list offers a
        // like only once per post; the else branch puts back the plain icon and re-enables it for
        // recycled rows.
        if (userLikes.contains(items[position].id)) {
            holderPosts.ivLikePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_favorite_filled))
            holderPosts.ivLikePost.setColorFilter(ContextCompat.getColor(context, R.color.fave), PorterDuff.Mode.SRC_IN)
            holderPosts.ivLikePost.isEnabled = false
            likedPost = true
        } else {
            holderPosts.ivLikePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_favorite))
            holderPosts.ivLikePost.clearColorFilter()
            holderPosts.ivLikePost.isEnabled = true
        }

        // Same pattern for ratings: a rated post shows the filled yellow icon with the button
        // disabled, and the else branch restores the plain, enabled icon.
        if (userRatings.contains(items[position].id)) {
            holderPosts.ivRatePost.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            holderPosts.ivRatePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            holderPosts.ivRatePost.isEnabled = false
            ratedPost = true
        } else {
            holderPosts.ivRatePost.clearColorFilter()
            holderPosts.ivRatePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate))
            holderPosts.ivRatePost.isEnabled = true
        }

        holderPosts.ivLikePost.setOnClickListener(PostLikeClickListener(this, holderPosts, position, post))

        holderPosts.ivMoreOptions.setOnClickListener(MoreOptionsClickListener(this, position))

        // One listener instance serves the whole row, the photo and the comment icon, so all three
        // taps act the same.
        val commentClickListener = CommentClickListener(this, position, ratedPost, likedPost, holderPosts)
        holderPosts.itemView.setOnClickListener(commentClickListener)
        holderPosts.ivPostPhoto.setOnClickListener(commentClickListener)
        holderPosts.ivPostComment.setOnClickListener(commentClickListener)

        // Pause the video once the row leaves the screen
        holderPosts.itemView.addOnAttachStateChangeListener(ViewHolderAttachListener(holderPosts))
    }

    /**
     * Three steps run: the score joins the local post.ratings at once, so the next bind of this
     * row counts it in the mean; the post id is added to the user's ratings array; and the post
     * document is updated in a transaction. The two Firestore writes are not ordered against each
     * other.
     */
    private fun submitRating(rating: Double, post: Post) {
        post.ratings.add(rating)

        FirebaseFirestore.getInstance().collection("wavers")
                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                .update("ratings", FieldValue.arrayUnion(post.id))
                .addOnSuccessListener(RatingSuccessListener)
                .addOnFailureListener(RatingFailureListener)

        val postRef = FirebaseFirestore.getInstance().collection("post").document(post.id)
        // The rating is added to the stored list as it stands at write time, so ratings that other
        // members gave since this list was loaded are kept (arrayUnion would merge equal scores).
        FirebaseFirestore
                .getInstance()
                .runTransaction<Void> { transaction ->
                    val stored = transaction.get(postRef).get("rates_array_integers") as ArrayList<Number>? ?: ArrayList()
                    // Firestore may run this function more than once when the document changes
                    // under it; stored is read again on each attempt, so each committed write
                    // appends the score once. A missing field starts from an empty list.
                    stored.add(rating)
                    // rates_array keeps who rated as a set of user ids through arrayUnion, while
                    // rates_array_integers keeps every score, repeats included.
                    transaction.update(postRef, "rates_array", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "rates_array_integers", stored)
                    null
                }
                .addOnSuccessListener(
                        object : OnSuccessListener<Void> {
                            // Only after the commit is the rate notification sent and the post id
                            // added to App.ratings and userRatings; on failure neither happens,
                            // while the local score and the icon change made by ratePost stay.
                            override fun onSuccess(result: Void?) {
                                Log.d("BUTTER RATE FRFRFR", "ITEMs ADDED")
                                sendRateNotification(post, rating)
                                App.ratings.add(post.id)
                                userRatings.add(post.id)
                            }

                        })

                .addOnFailureListener(RatingArrayFailureListener)

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Deletes only the Firestore document; items and the row on screen are not changed by this
     * method.
     */
    private fun deletePost(postId: String) {

        FirebaseFirestore.getInstance().collection("post").document(postId)
                .delete().addOnSuccessListener(DeletePostSuccess)

    }

    /**
     * Nothing is deleted unless DELETE is pressed; the other button only goes to
     * ConfirmDeletePostListener.
     */
    private fun confirmDeletePost(postId: String) {

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Delete this post?")
        builder.setMessage("You won't be able to get it back if you do!")

        builder.setPositiveButton("DELETE",
                DialogInterface.OnClickListener { _, _ ->
                    deletePost(postId)
                })

        builder.setNegativeButton("KEEP POST", ConfirmDeletePostListener)

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Builds a like notification addressed to the post's author; sender name and photo come from
     * the app's preferences, falling back to "Someone" and an empty string, and the date is set by
     * the server. The push step starts only after this document is added, and not at all if adding
     * fails.
     */
    fun sendNotification(post: Post) {

        val sharedPref = context.getSharedPreferences(
                App.PREF_LOCATION, Context.MODE_PRIVATE)

        val notification = HashMap<String, Any?>()
        notification["postId"] = post.id
        notification["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        notification["receiverId"] = post.profile
        notification["senderName"] = sharedPref.getString(App.PREF_KEY_USERNAME, "Someone").toString()
        notification["message"] = ""
        notification["profileImageUrl"] = sharedPref.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString()
        notification["type"] = "like"
        notification["notificationDate"] = FieldValue.serverTimestamp()
        notification["receiverToken"] = post.receiverToken
        notification["postMediaUrl"] = post.imageUrl

        FirebaseFirestore.getInstance().collection("notifications").add(notification)

                .addOnSuccessListener(
                        object : OnSuccessListener<DocumentReference> {
                            override fun onSuccess(reference: DocumentReference?) {
                                getToken(post)
                            }

                        })
    }

    /**
     * Same as sendNotification but with type "rate" and the score in message, e.g. 3.5 is stored
     * as "3.5/5"; the push step receives the score so it can build its body.
     */
    private fun sendRateNotification(post: Post, rating: Double) {

        val sharedPref = context.getSharedPreferences(
                App.PREF_LOCATION, Context.MODE_PRIVATE)

        val notification = HashMap<String, Any?>()
        notification["postId"] = post.id
        notification["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        notification["receiverId"] = post.profile
        notification["senderName"] = sharedPref.getString(App.PREF_KEY_USERNAME, "Someone").toString()
        notification["message"] = "$rating/5"
        notification["profileImageUrl"] = sharedPref.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString()
        notification["type"] = "rate"
        notification["notificationDate"] = FieldValue.serverTimestamp()
        notification["receiverToken"] = post.receiverToken
        notification["postMediaUrl"] = post.imageUrl

        FirebaseFirestore.getInstance().collection("notifications").add(notification)

                .addOnSuccessListener(
                        object : OnSuccessListener<DocumentReference> {
                            override fun onSuccess(reference: DocumentReference?) {
                                getRateToken(post, rating)
                            }

                        })
    }

    /**
     * The payload takes whatever is in the shared token field at call time, so this has to run
     * after getToken has set it; the returned task is mapped through
     * SendPushNotificationContinuation.
     */
    private fun sendPushNotification(post: Post, comment: String): Task<String> {

        val sharedPref = context.getSharedPreferences(
                App.PREF_LOCATION, Context.MODE_PRIVATE)

        val data = hashMapOf(
                "postid" to post.id,
                "token" to token,
                "title" to "${sharedPref.getString(App.PREF_KEY_USERNAME, "Someone")} liked your post",
                "body" to "\uD83D\uDD25\uFE0F"
        )

        // Call the cloud function and return its result
        return functions
                .getHttpsCallable("sendNotification")
                .call(data)
                .continueWith(SendPushNotificationContinuation)

    }

    /**
     * Called only from getRateToken's success callback, after token has been set for this post's
     * owner.
     */
    private fun sendPushRateNotification(post: Post, rating: Double): Task<String> {

        val sharedPref = context.getSharedPreferences(
                App.PREF_LOCATION, Context.MODE_PRIVATE)

        // Each score the rating sheet offers maps to its own fixed symbol string, compared by
        // exact equality; any other value, such as 2.5, sends an empty body.
        val stars = if (rating == 1.0) {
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

        val data = hashMapOf(
                "postid" to post.id,
                "token" to token,
                "title" to "${sharedPref.getString(App.PREF_KEY_USERNAME, "Someone")} rated your plate",
                "body" to stars
        )

        // Call the cloud function and return its result
        return functions
                .getHttpsCallable("sendNotification")
                .call(data)
                .continueWith(SendPushRateNotificationContinuation)

    }

    /**
     * The receiver's profile id and name go to the battle screen as the RECEIVER_ID and
     * RECEIVER_NAME extras.
     */
    fun startBattle(profileId: String, userName: String) {
        val activityIntent = Intent(context, CreateBattleActivity::class.java)
        activityIntent.putExtra("RECEIVER_ID", profileId)
        activityIntent.putExtra("RECEIVER_NAME", userName)
        context.startActivity(activityIntent)

    }

    /**
     * Every findViewById here uses !!, so the sheet layout must contain all these ids or this
     * throws. Block and report open their own confirm dialogs on top of the sheet without closing
     * it, while battle closes it.
     */
    fun showMoreOptions(post: Post) {

        val dialogView = BottomSheetDialog(context as MainActivity)
        dialogView.setContentView(R.layout.layout_more_options_sheet)

        val tvBottomSheetHeading = dialogView.findViewById<TextView>(R.id.tv_bottom_sheet_heading)
        tvBottomSheetHeading!!.text = post.userName


        val btnBattle = dialogView.findViewById<TextView>(R.id.btnBattle)!!
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)!!
        val btnReportPost = dialogView.findViewById<TextView>(R.id.btnReportPost)!!
        val btnBlockUser = dialogView.findViewById<TextView>(R.id.btnBlockUser)!!

        btnBlockUser.setOnClickListener {
            showBlockUserDialog(post)
        }

        btnReportPost.setOnClickListener {
            showReportPostDialog(post)
        }

        // A battle starts only when the post has a user name, but the sheet is dismissed either
        // way.
        btnBattle.setOnClickListener {
            post.userName?.let { name -> startBattle(post.profile, name) }
            dialogView.dismiss()
        }

        btnCancel.setOnClickListener(ShowMoreOptionsCloseListener(dialogView))

        dialogView.show()
    }

    /**
     * image is the row's rate icon. Each score button submits the score, fills and disables the
     * icon, closes the sheet, plays the pop animation and a sound; the icon changes before the
     * write is confirmed.
     */
    fun ratePost(post: Post, image: ImageView) {

        val dialogView = BottomSheetDialog(context as MainActivity)
        dialogView.setContentView(R.layout.layout_rating_sheet)

        val tvBottomSheetHeading = dialogView.findViewById<TextView>(R.id.tv_bottom_sheet_heading)
        tvBottomSheetHeading!!.text = "Rate " + post.userName + "'s waves"

        val btnRate1 = dialogView.findViewById<TextView>(R.id.btnRate1)!!
        val btnRate2 = dialogView.findViewById<TextView>(R.id.btnRate2)!!
        val btnRate3 = dialogView.findViewById<TextView>(R.id.btnRate3)!!
        val btnRate35 = dialogView.findViewById<TextView>(R.id.btnRate35)!!
        val btnRate4 = dialogView.findViewById<TextView>(R.id.btnRate4)!!
        val btnRate45 = dialogView.findViewById<TextView>(R.id.btnRate45)!!
        val btnRate5 = dialogView.findViewById<TextView>(R.id.btnRate5)!!
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)!!

        // The seven score buttons differ only in the value they pass: 1, 2, 3, 3.5, 4, 4.5 and 5.
        btnRate1.setOnClickListener {

            submitRating(1.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            dialogView.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnRate2.setOnClickListener {

            submitRating(2.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false

            dialogView.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnRate3.setOnClickListener {

            submitRating(3.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            dialogView.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnRate35.setOnClickListener {

            submitRating(3.5, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            dialogView.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnRate4.setOnClickListener {

            submitRating(4.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            dialogView.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnRate45.setOnClickListener {

            submitRating(4.5, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            dialogView.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnRate5.setOnClickListener {

            submitRating(5.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            dialogView.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnCancel.setOnClickListener(RatePostCloseListener(dialogView))

        // The sheet is built for every post but shown only when the post is not the signed-in
        // user's own, so authors cannot rate their own posts from here.
        if (post.profile != FirebaseAuth.getInstance().currentUser?.uid) {
            dialogView.show()
        }

    }

    /**
     * Reads the post owner's document from wavers; a string token there wins, otherwise the token
     * stored on the post is used. The push is sent from inside the success callback, right after
     * token is set, so it sends to this owner; if the read fails, no push is sent.
     */
    private fun getToken(post: Post): String {
        FirebaseFirestore.getInstance()
                .collection("wavers")
                .document(post.profile)
                .get()
                .addOnSuccessListener(
                        object : OnSuccessListener<DocumentSnapshot> {
                            override fun onSuccess(snapshot: DocumentSnapshot) {
                                if (snapshot.getString("token") != null) {
                                    token = snapshot.get("token") as String
                                } else {
                                    token = post.receiverToken
                                }

                                // The like push carries an empty comment; its completion is passed
                                // to GetTokenComplete.
                                sendPushNotification(post, "")
                                        .addOnCompleteListener(GetTokenComplete)
                                Log.d("SLUTOKEN", "Token retrieved")
                            }

                        }
                )

        return token
    }

    /**
     * Same lookup as getToken, then the rate push is sent with the score, and its completion goes
     * to GetRateTokenComplete.
     */
    private fun getRateToken(post: Post, rating: Double): String {
        FirebaseFirestore.getInstance()
                .collection("wavers")
                .document(post.profile)
                .get()
                .addOnSuccessListener(
                        object : OnSuccessListener<DocumentSnapshot> {
                            override fun onSuccess(snapshot: DocumentSnapshot) {
                                if (snapshot.getString("token") != null) {
                                    token = snapshot.get("token") as String
                                } else {
                                    token = post.receiverToken
                                }

                                sendPushRateNotification(post, rating)
                                        .addOnCompleteListener(GetRateTokenComplete)
                                Log.d("SLUTOKEN", "Token retrieved")
                            }

                        }
                )

        return token
    }
}
