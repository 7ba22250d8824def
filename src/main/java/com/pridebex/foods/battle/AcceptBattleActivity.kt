/*
 * Handles a battle request passed in the BATTLE extra. Accepting runs a chain in which each step
 * starts from the previous one's success: upload the picked photo, fetch its download URL, fetch
 * the instance token, update the battle document, add a notification document, then call
 * sendNotification and close. theUri carries the picked photo from the gallery result to the
 * accept button and across recreation. When the signed-in member is the sender, the screen offers
 * only a withdraw that deletes the request.
 */
package com.pridebex.foods.battle

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Battle
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.FirebaseStorage

import java.util.UUID

/**
 * Shows a battle request sent to the signed-in member. Accepting uploads the member's photo and
 * starts the battle; declining deletes the request.
 */
class AcceptBattleActivity : AppCompatActivity() {
    private lateinit var battle: Battle
    private lateinit var ivReceiverPhoto: ImageView
    private lateinit var progressBar: ProgressBar
    /**
     * Uri.EMPTY marks that no photo has been picked yet. The restore check compares against it,
     * and the accept button tests its empty string form.
     */
    private var theUri: Uri = Uri.EMPTY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        battle = intent.getSerializableExtra("BATTLE") as Battle
        setContentView(R.layout.activity_accept_battle)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Battle Request"

        // Type codes map to display names. Any other code, including an empty one, reads as
        // "wave".
        val battleType = when (battle.type) {
            "killshot" -> "Kill Shot"
            "fourway" -> "Four Way"
            else -> "wave"
        }
        // For example, a killshot request with threshold 10 reads "<sender> challenged you to a
        // Kill Shot battle. 10 votes are needed to win. Add your photo to accept." The sender
        // branch below overwrites this text.
        findViewById<TextView>(R.id.tvBattleRequest).text =
            "${battle.senderName} challenged you to a $battleType battle. ${battle.threshold} votes are needed to win. " +
                "Add your photo to accept."
        Glide.with(this).load(battle.senderPhotoUrl).placeholder(R.drawable.no_photo).centerCrop()
            .into(findViewById<ImageView>(R.id.ivSenderPhoto))
        ivReceiverPhoto = findViewById(R.id.ivReceiverPhoto)
        progressBar = findViewById(R.id.progressBar)
        // A recreated screen gets back the photo that the receiver picked.
        theUri = savedInstanceState?.getParcelable("theUri") ?: Uri.EMPTY
        if (theUri != Uri.EMPTY) ivReceiverPhoto.setImageURI(theUri)
        // Set before the sender check, so the Withdraw button in that branch deletes the same way.
        // The screen closes only after the delete succeeds; a failed delete leaves it open.
        findViewById<Button>(R.id.btnDeclineBattle).setOnClickListener {
            FirebaseFirestore.getInstance().collection("battle").document(battle.id).delete()
                .addOnSuccessListener { finish() }
        }
        // My Battles opens this screen for the member's own requests too: the sender can only wait or withdraw.
        if (battle.senderProfile == FirebaseAuth.getInstance().uid) {
            findViewById<TextView>(R.id.tvBattleRequest).text =
                "You challenged ${battle.receiverName} to a $battleType battle. Waiting for their response."
            findViewById<Button>(R.id.btnAcceptBattle).visibility = View.GONE
            findViewById<Button>(R.id.btnDeclineBattle).text = "Withdraw"
            return
        }
        // Request code 2000 ties the gallery result to the check in onActivityResult.
        ivReceiverPhoto.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2000)
        }
        findViewById<Button>(R.id.btnAcceptBattle).setOnClickListener {
            // Uri.EMPTY prints as an empty string, so this branch is taken when no photo was
            // picked. The progress bar shown in the other branch is hidden again only at the end
            // of notifySender.
            if (theUri.toString().isEmpty()) {
                Toast.makeText(this, "Please add a photo to accept the battle", Toast.LENGTH_LONG).show()
            } else {
                progressBar.visibility = View.VISIBLE
                acceptBattle(theUri)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("theUri", theUri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Results with another code, or with no data such as a cancelled pick, keep the previous
        // photo.
        if (requestCode == 2000 && uri != null) {
            theUri = uri
            ivReceiverPhoto.setImageURI(uri)
        }
    }

    private fun acceptBattle(imageUri: Uri) {
        // A random UUID file name keeps each upload from landing on another photo's path.
        val fileRef = FirebaseStorage.getInstance().reference.child("battlePhoto/" + UUID.randomUUID() + ".jpg")
        fileRef.putFile(imageUri).addOnSuccessListener {
            // The download URL is requested only after the upload succeeds. No step in this chain
            // has a failure listener, so a failure anywhere leaves the progress bar showing and
            // the screen open.
            it.metadata!!.reference!!.downloadUrl.addOnSuccessListener { uri ->
                FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                    val photoUrl = uri.toString()
                    // update writes only these four fields, so the rest of the battle document,
                    // such as the vote lists, stays as it was. The token falls back to an empty
                    // string when the task result is null.
                    val updates = hashMapOf<String, Any>(
                        "receiverPhotoUrl" to photoUrl,
                        "receiverToken" to (task.result?.token ?: ""),
                        "isAccepted" to true,
                        "isActive" to true
                    )
                    // notifySender runs only after the battle document is updated. The sender is
                    // therefore told only about a battle whose update succeeded.
                    FirebaseFirestore.getInstance().collection("battle").document(battle.id).update(updates)
                        .addOnSuccessListener { notifySender(photoUrl) }
                }
            }
        }
    }

    private fun notifySender(photoUrl: String) {
        // The stored user name and profile photo URL fill the notification, with "Someone" and an
        // empty string when they are missing.
        val prefs = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        val userName = prefs.getString(App.PREF_KEY_USERNAME, "Someone").toString()
        // The notification is addressed to the battle's sender: receiverId is senderProfile and
        // receiverToken is senderToken. The serverTimestamp sentinel has Firestore set
        // notificationDate when the document is written.
        val notification = hashMapOf<String, Any?>(
            "postId" to battle.id,
            "senderId" to FirebaseAuth.getInstance().currentUser!!.uid,
            "receiverId" to battle.senderProfile,
            "senderName" to userName,
            "message" to "",
            "profileImageUrl" to prefs.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString(),
            "type" to "battleAccept",
            "notificationDate" to FieldValue.serverTimestamp(),
            "receiverToken" to battle.senderToken,
            "postMediaUrl" to photoUrl
        )
        // Once the document is added, the push is fired through sendNotification without waiting
        // for its result. The progress bar is hidden and the screen closes right away.
        FirebaseFirestore.getInstance().collection("notifications").add(notification)
            .addOnSuccessListener {
                val data = hashMapOf(
                    "postid" to battle.id,
                    "token" to battle.senderToken,
                    "title" to "$userName accepted your wave battle",
                    "body" to "Voting has begun, check your battles"
                )
                FirebaseFunctions.getInstance().getHttpsCallable("sendNotification").call(data)
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Battle accepted!", Toast.LENGTH_LONG).show()
                finish()
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
