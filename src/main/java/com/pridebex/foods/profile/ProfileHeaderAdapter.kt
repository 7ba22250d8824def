/*
 * Shows a single profile header row for the Waver passed in and lets the signed-in user follow or
 * unfollow that profile. Binding fills in the name, battle record, rating line, photo and counts,
 * and wires up the follow button and the two count views. A follow updates two Firestore
 * documents. When the second update succeeds, it adds a notifications document and then calls the
 * sendNotification function. The click handler reads isFollowing to choose between follow and
 * unfollow, and the notification steps read the cached token that getToken fills in
 * asynchronously.
 */
package com.pridebex.foods.profile

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Waver
import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.storage.FirebaseStorage
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * score and scoreCount drive the rating line; the three counts are shown as plain numbers.
 */
class ProfileHeaderAdapter(val waver: Waver, val score: Double, var scoreCount: Int, var followersCount: Int, var followingCount: Int, var postsCount: Int, context: Context) : RecyclerView.Adapter<ProfileHeaderViewHolder>() {

    /**
     * Both values are copied once at construction, so changing scoreCount later does not change
     * numberOfRatings.
     */
    val rateAverage: Double = score
    val numberOfRatings = scoreCount

    val context: Context = context
    /**
     * Set in onBindViewHolder; sendPushNotification reads it, so it must only run after a bind,
     * which holds because it is reached through the follow button.
     */
    private lateinit var functions: FirebaseFunctions

    override fun getItemCount(): Int {
        // The adapter always holds exactly one header row, whatever data it was given.
        return 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileHeaderViewHolder {

        val view: View = LayoutInflater.from(context).inflate(R.layout.row_profile_header, parent, false)
        return ProfileHeaderViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProfileHeaderViewHolder, position: Int) {
        // "#.00" always prints two decimals and drops a leading zero, so 0.5 prints as ".50".
        // CEILING rounds up, so 3.421 shows "3.43" and 4.001 shows "4.01".
        val df = DecimalFormat("#.00")
        df.roundingMode = RoundingMode.CEILING

        functions = FirebaseFunctions.getInstance()
        // Looks up the receiver's token now, so it is known by the time a follow sends the push.
        getToken()

        holder.tvFullname.text = waver.firstName + " " + waver.lastName
        holder.tvBattleRecord.text = "⚔️ " + waver.battleRecord

        // Star pattern for the average rating; stays empty for zero or less
        var stars = "▫️▫️▫️▫️▫️"

        // Branches are tried top to bottom and the first match wins, so 4.5 gives five stars, 3.6
        // gives four, 2.5 gives two and 1.5 gives one.
        when {
            rateAverage >= 4.5 -> {
                stars = "⭐️⭐️⭐️⭐️⭐️"
            }
            rateAverage > 3.5 && rateAverage <= 4.5 -> {
                stars = "⭐️⭐️⭐️⭐️▫️"
            }
            rateAverage > 2.5 && rateAverage <= 3.5 -> {
                stars = "⭐️⭐️⭐️▫️▫️"
            }
            rateAverage > 1.5 && rateAverage <= 2.5 -> {
                stars = "⭐️⭐️▫️▫️▫️"
            }
            rateAverage > 0.0 && rateAverage <= 1.5 -> {
                stars = "⭐️▫️▫️▫️▫️"
            }
        }

        // For example, an average of 3.421 over 12 ratings renders as "3.43 ⭐️⭐️⭐️▫️▫️ (12)".
        holder.tvPattern.text = "${df.format(rateAverage)} $stars ($numberOfRatings)"

        // no_photo shows until the image has loaded, and centerCrop fills the view.
        Glide.with(context)
            .load(waver.imageUrl)
            .placeholder(R.drawable.no_photo)
            .centerCrop()
            .into(holder.ivProfilePhoto)

        holder.ivProfilePhoto.visibility = View.VISIBLE

        holder.tvPostCount.text = postsCount.toString()
        holder.tvFollowersCount.text = followersCount.toString()
        holder.tvFollowingCount.text = followingCount.toString()

        // Only the filled FOLLOWING style is applied here; when the flag is false, the button
        // keeps the look it already has.
        if (isFollowing){
            holder.btnFollow.text = "FOLLOWING"
            holder.btnFollow.background = ContextCompat.getDrawable(context, R.drawable.profile_button_filled)
            holder.btnFollow.setTextColor(ContextCompat.getColor(context, R.color.white))
        }

        // isFollowing is read at tap time, not bind time, so each tap sees any state set by
        // earlier taps.
        holder.btnFollow.setOnClickListener {
            if (isFollowing) {
                unFollowWaver(holder.btnFollow)
            } else {
                followWaver(holder.btnFollow)
            }
        }

        // Both count views open the same activity with this profile's id; the "type" extra tells
        // it which list to show.
        holder.tvFollowingCount.setOnClickListener {
            val intent = Intent(context, FollowersActivity::class.java)
            intent.putExtra("profile_id", waver.id)
            intent.putExtra("type", "following")
            context.startActivity(intent)
        }

        holder.tvFollowersCount.setOnClickListener {
            val intent = Intent(context, FollowersActivity::class.java)
            intent.putExtra("profile_id", waver.id)
            intent.putExtra("type", "followers")
            context.startActivity(intent)
        }

    }

    /**
     * Starts false for every new adapter. Only followWaver, its failure listener and the unfollow
     * confirmation change it.
     */
    var isFollowing = false
    /**
     * Does nothing unless a user is signed in and waver.id is non-empty.
     */
    private fun followWaver( button: Button){

        if (FirebaseAuth.getInstance().currentUser != null){
            if (!waver.id.isNullOrEmpty()){
                // arrayUnion adds the id only if it is not already there, so following twice
                // leaves a single entry.
                FirebaseFirestore.getInstance()
                    .collection("wavers")
                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .update("following", FieldValue.arrayUnion(waver.id))
                    .addOnSuccessListener{}
                    .addOnFailureListener{
                        // The button goes back to FOLLOW, so a tap tries both writes again.
                        button.text = "FOLLOW"
                        button.background = ContextCompat.getDrawable(context, R.drawable.profile_button)
                        button.setTextColor(ContextCompat.getColor(context, R.color.myAccentColor))
                        isFollowing = false
                    }

                // This write runs independently of the first one. Only its success leads to the
                // notification, and its failure is only logged.
                FirebaseFirestore.getInstance()
                    .collection("wavers")
                    .document(waver.id!!)
                    .update("followers", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser!!.uid))
                    .addOnSuccessListener {
                        addNotification()
                    }
                    .addOnFailureListener{Log.d("BUTTER", "FAILED ADDING ITEM LIKE")}

                // This runs as soon as both writes have started, before either finishes, so the
                // button shows FOLLOWING at once. The first write's failure listener can flip it
                // back later.
                button.text = "FOLLOWING"
                button.background = ContextCompat.getDrawable(context, R.drawable.profile_button_filled)
                button.setTextColor(ContextCompat.getColor(context, R.color.white))
                isFollowing = true
            }
        }
    }

    /**
     * Shows a YES/NO confirmation dialog; only YES changes data or the button.
     */
    private fun unFollowWaver(button: Button){
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Unfollow ${waver.username}?")
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // arrayRemove does nothing if the id is absent, so a repeated unfollow is
                    // harmless.
                    FirebaseFirestore.getInstance()
                        .collection("wavers")
                        .document(FirebaseAuth.getInstance().currentUser!!.uid)
                        .update("following", FieldValue.arrayRemove(waver.id))
                        .addOnSuccessListener{Log.d("BUTTER", "ITEM ADDED")}
                        .addOnFailureListener{Log.d("BUTTER", "FAILED ADDING ITEM LIKE")}

                    FirebaseFirestore.getInstance()
                    .collection("wavers")
                    .document(waver.id!!)
                    .update("followers", FieldValue.arrayRemove(FirebaseAuth.getInstance().currentUser!!.uid))
                    .addOnSuccessListener{Log.d("BUTTER", "ITEM ADDED")}
                    .addOnFailureListener{Log.d("BUTTER", "FAILED ADDING ITEM LIKE")}

                    // The button flips to FOLLOW straight away, whatever the two writes later
                    // return; neither listener here changes it back.
                    button.text = "FOLLOW"
                    button.background = ContextCompat.getDrawable(context, R.drawable.profile_button)
                    button.setTextColor(ContextCompat.getColor(context, R.color.myAccentColor))
                    isFollowing = false

                }
                // NO just lets the dialog close without changing anything.
                DialogInterface.BUTTON_NEGATIVE -> {

                }
            }
        }
        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)
        val dialog = builder.create()
        dialog.show()
    }

    //UPDATE THE PROFILE PHOTO FOR THE USER
    private fun uploadProfilePhoto(imageUri: Uri) {
        val storageRef = FirebaseStorage.getInstance().reference
        val photoRef = storageRef.child("profilePhoto/" + FirebaseAuth.getInstance().currentUser!!.uid + ".jpg")

        photoRef.putFile(imageUri)
            .addOnSuccessListener { taskSnapshot ->

                val result = taskSnapshot.metadata!!.reference!!.downloadUrl
                result.addOnSuccessListener { uri ->

                    val imageUrl = uri.toString()

                    FirebaseFirestore.getInstance()
                        .collection("wavers")
                        .document(FirebaseAuth.getInstance().currentUser!!.uid)
                        .update("imageUrl", imageUrl)
                        .addOnSuccessListener {
                            android.util.Log.d("BUTTER", "DocumentSnapshot successfully updated!")
                        }
                        .addOnFailureListener { e -> android.util.Log.d("BUTTER", "Error updating document", e) }


                    val user = FirebaseAuth.getInstance().currentUser
                    val photoURI = Uri.parse(imageUrl)
                    val profileUpdates = UserProfileChangeRequest.Builder()
                        .setPhotoUri(photoURI)
                        .build()
                    user!!.updateProfile(profileUpdates)

                }
            }
    }


    /**
     * The payload's token is whatever getToken returns at this moment. continueWith casts the
     * function's result data to String, so a non-string or missing result makes the returned task
     * fail with a cast error.
     */
    private fun sendPushNotification(): Task<String> {

        val preferences: SharedPreferences =  context.getSharedPreferences(App.PREF_LOCATION, Activity.MODE_PRIVATE)

        val data = hashMapOf(
            "postid" to "",
            "token" to getToken(),
            "title" to preferences.getString(App.PREF_KEY_USERNAME, "Someone") + " followed you",
            "body" to ""
        )

        return functions
            .getHttpsCallable("sendNotification")
            .call(data)
            .continueWith { task ->
                task.result?.data as String
            }
    }

    /**
     * Sender name and photo come from shared preferences, defaulting to "Someone" and "". The
     * timestamp is a server placeholder that Firestore fills in at write time.
     */
    private fun addNotification(){

        val preferences: SharedPreferences =  context.getSharedPreferences(App.PREF_LOCATION, Activity.MODE_PRIVATE)
        val message = HashMap<String, Any>()

        message.put("postId", "")
        message.put("senderId", FirebaseAuth.getInstance().currentUser!!.uid)
        message.put("receiverId", "${waver.id}")
        message.put("senderName", "${preferences.getString(App.PREF_KEY_USERNAME, "Someone")}")
        message.put("message", " followed you!")
        message.put("profileImageUrl", "${preferences.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "")}")
        message.put("type", "follow")
        message.put("notificationDate", FieldValue.serverTimestamp())
        message.put("receiverToken", getToken())
        message.put("postMediaUrl", "")

        // The push call runs only after this document has been added. If the add fails, no push is
        // attempted.
        FirebaseFirestore
                .getInstance()
                .collection("notifications")
                .add(message)
                .addOnSuccessListener {
                    sendPushNotification()
                        .addOnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                // Failures are logged only when they are
                                // FirebaseFunctionsException; any other failure is dropped
                                // silently.
                                val e = task.exception
                                if (e is FirebaseFunctionsException) {
                                    Log.d("BUTTER", e.message.toString())
                                }
                            }
                        }
                }

    }

    /**
     * Starts empty and is written only by getToken's success listener, so it holds the last token
     * read for this profile.
     */
    private var token = ""

    /**
     * Starts an asynchronous read of the receiver's document and returns the token cached before
     * that read finishes. The very first call therefore returns "", and later calls return the
     * value fetched by an earlier call.
     */
    private fun getToken(): String {


        val firestore = FirebaseFirestore.getInstance()
        // With a null id, no read starts and the cached value is returned as it is.
        waver.id?.let { id ->
            firestore
                .collection("wavers")
                .document(id)
                .get()
                .addOnSuccessListener{ user ->
                    if (user.getString("token") != null){
                        token = user.get("token") as String
                    }
                }
        }


        return token
    }

}
