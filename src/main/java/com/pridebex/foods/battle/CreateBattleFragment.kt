/*
 * Lets the signed-in user challenge another user, whose id and name arrive in the arguments, to a
 * battle. It first checks that the stored profile has a first name, last name, user name and photo
 * URL. The user then picks a photo, a battle type and a vote limit, and these picks are kept in
 * the saved state across recreation. Sending uploads the photo to Firebase Storage, writes a
 * battle document to Firestore, looks up the receiver's token, adds a notification document and
 * calls a callable function. The fields battle, token and imageUrl carry values from earlier steps
 * of that chain to later ones, so the steps must run in that order.
 */
package com.pridebex.foods.battle

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Battle
import com.pridebex.foods.profile.ProfileSettingsActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask

import java.util.UUID

class CreateBattleFragment : Fragment() {
    var senderId = ""
    /**
     * receiverId and receiverUserName are set from the arguments in onCreate; battleType stays
     * empty until a type is chosen in showBattleTypeDialog or restored from the saved state.
     */
    var receiverId = ""
    var receiverUserName = ""
    var battleType = ""

    /**
     * The default threshold of 7 is written to the battle as "threshold"; the vote-limit dialog
     * can replace it only with 5, 7, 9 or 15.
     */
    var voteLimit = 7

    /**
     * Uri.EMPTY stands for no photo picked yet; onActivityResult replaces it with the gallery
     * pick, and the send button tests it before uploading.
     */
    var theUri: Uri = Uri.EMPTY
    var functions = FirebaseFunctions.getInstance()
    /**
     * Filled by getToken with the receiver's stored token and then read by addNotification and
     * sendPushNotification, so it holds the receiver's value only after that lookup.
     */
    var token = ""
    lateinit var tvChallengeDetails: TextView
    lateinit var ivBattlePhoto: ImageView
    lateinit var btnSetLimit: Button
    private lateinit var btnSelectType: Button
    lateinit var btnSendBattleRequest: Button
    lateinit var progressBar: ProgressBar
    /**
     * Only its id is set here, from the new Firestore document; it is later read as the
     * notification's postId and the push's postid.
     */
    var battle : Battle = Battle()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kotlin's toString on a null String? yields the text "null", so a missing argument
        // becomes "null" rather than an empty string.
        receiverId = arguments?.getString("RECEIVER_ID").toString()
        receiverUserName = arguments?.getString("RECEIVER_NAME").toString()
        activity?.title = "Create Wave Battle"

        //validate user profile
        var sharedPreferences = activity?.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        // Each value defaults to an empty string, so a missing key fails the completeness check
        // below.
        val firstName = sharedPreferences?.getString(App.PREF_KEY_FIRSTNAME, "").toString()
        val lastName = sharedPreferences?.getString(App.PREF_KEY_LASTNAME, "").toString()
        val userName = sharedPreferences?.getString(App.PREF_KEY_USERNAME, "").toString()
        val photoUrl = sharedPreferences?.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString()

        // All four values must be non-empty; otherwise the dialog offers to open profile settings
        // or to finish the host activity, and the rest of the screen still loads.
        if (firstName.isNotEmpty() && lastName.isNotEmpty() && userName.isNotEmpty() && photoUrl.isNotEmpty()) {
            //all good we can continue

        } else {
            //not good, ask them to complete profile
            showIncompleteProfileDialog()

        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The lateinit view fields are assigned here and must be set before any click handler or
        // result callback touches them.
        val view = inflater.inflate(R.layout.fragment_create_battle, container, false) as RelativeLayout
        ivBattlePhoto  = view.findViewById(R.id.ivBattlePhoto)
        btnSetLimit = view.findViewById(R.id.btnSetLimit)
        btnSendBattleRequest = view.findViewById(R.id.btnSendRequest)
        tvChallengeDetails = view.findViewById(R.id.tvChallengeDetails)
        btnSelectType = view.findViewById(R.id.btnBattleType)
        progressBar = view.findViewById(R.id.progressBar)
        tvChallengeDetails.setText("You are about to challenge ${receiverUserName} to a wave battle. You make the rules! Select from the options below and send your request.")
        // A recreated screen gets back the type, vote limit and photo that the user picked; the
        // buttons keep their texts themselves (freezesText).
        savedInstanceState?.let {
            battleType = it.getString("battleType", "")
            voteLimit = it.getInt("voteLimit", voteLimit)
            theUri = it.getParcelable("theUri") ?: Uri.EMPTY
            if (theUri != Uri.EMPTY) ivBattlePhoto.setImageURI(theUri)
        }

        ivBattlePhoto.setOnClickListener { openGallery() }
        btnSetLimit.setOnClickListener { showVoteLimitDialog() }
        btnSelectType.setOnClickListener { showBattleTypeDialog() }
        // The bar is shown before the photo check; only a picked photo, one whose string form is
        // not empty, starts the upload chain.
        btnSendBattleRequest.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            if (theUri.toString().isNotEmpty()) {
                uploadPost(theUri)
            } else {
                showMissingDataDialog()
            }
        }
        return view
    }

    /**
     * These are the same three keys that onCreateView reads back when the screen is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("battleType", battleType)
        outState.putInt("voteLimit", voteLimit)
        outState.putParcelable("theUri", theUri)
    }

    private fun showMissingDataDialog() {
        // The OK button only closes this dialog; the user stays on the screen to add what is
        // missing.
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Ya missing something")
        builder.setMessage("Please add a photo to use in your wave battle and make sure you set all rules!")

        builder.setPositiveButton("OK") { dialog, which ->
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun showIncompleteProfileDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Your profile is incomplete")
        builder.setMessage("Please update your photo and information to wave battle!")

        // OK opens ProfileSettingsActivity on top of this screen; Not Now finishes the host
        // activity and so leaves the screen.
        builder.setPositiveButton("OK") { dialog, which ->
            activity?.startActivity(Intent(context, ProfileSettingsActivity::class.java))
        }

        builder.setNegativeButton("Not Now") { dialog, which ->
            activity?.finish()
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun openGallery() {
        val intent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        // Request code 2000 is the value onActivityResult matches to recognize the gallery result.
        startActivityForResult(intent, 2000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick returns no data, so nothing changes and theUri keeps its earlier value.
        if (data != null) {
            if (requestCode == 2000) {
                theUri = data.data!!
                ivBattlePhoto.setImageURI(data.getData())
            }
        }
    }

    private fun showBattleTypeDialog() {
        val builder = android.app.AlertDialog.Builder(requireContext())
        builder.setTitle("Set Battle Type")
        var items = arrayOf("Kill Shot", "Four Way")
        // which is the index into items: 0 stores "killshot" and 1 stores "fourway", while the
        // button text shows the readable choice.
        builder.setItems(items, DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> {
                    battleType = "killshot"
                     btnSelectType.setText("Kill Shot")
                }
                1 ->  {
                    battleType = "fourway"
                    btnSelectType.setText("Four Way")
                }

            }

        })
        val alert = builder.create()
        alert.show()
    }

    private fun showVoteLimitDialog() {
        val builder = android.app.AlertDialog.Builder(requireContext())
        builder.setTitle("Set Vote Limit")
        var items = arrayOf("5", "7", "9","15")
        // which indexes items, so the array order must match the when branches; index 2, for
        // example, sets voteLimit to 9 and the button to "9 Votes Needed".
        builder.setItems(items, DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> {
                    voteLimit = 5
                    btnSetLimit.setText("5 Votes Needed")
                }
                1 ->  {
                    voteLimit = 7
                    btnSetLimit.setText("7 Votes Needed")
                }
                2 ->  {
                    voteLimit = 9
                    btnSetLimit.setText("9 Votes Needed")
                }
                3 ->  {
                    voteLimit = 15
                    btnSetLimit.setText("15 Votes Needed")
                }

            }

        })
        val alert = builder.create()
        alert.show()
    }

    /**
     * Wraps a string and returns it from both getText and toString.
     */
    class Item(private val text: String) {

        fun getText(): String { return text }

        override fun toString(): String {
            return text
        }

    }

    private fun uploadPost(imageUri: Uri) {
        val firebaseStorage = FirebaseStorage.getInstance()
        val postStorageRef = firebaseStorage.getReference()
        // A new random name for each upload, so no two battle photos share a path.
        val fileRef = postStorageRef.child("battlePhoto/" + UUID.randomUUID() + ".jpg")
        var sharedPreferences = activity?.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)

        // The steps run strictly in sequence: upload, download URL, instance ID token, battle
        // document, receiver token, notification document, push call. Each step starts only from
        // the previous step's success listener; a failed upload, download URL or token stops the bar.
        fileRef.putFile(imageUri).addOnSuccessListener(OnSuccessListener<UploadTask.TaskSnapshot> {
            // The snapshot's metadata and reference are forced non-null; downloadUrl resolves to
            // the URL that is stored as senderPhotoUrl.
            it.metadata!!.reference!!.downloadUrl
                .addOnSuccessListener { uri ->

                    FirebaseInstanceId.getInstance().instanceId
                        .addOnCompleteListener(OnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                uploadFailed()
                                return@OnCompleteListener
                            }
                            // Get new Instance ID token
                            progressBar.visibility = View.GONE
                            // The sender's instance ID token is written under the key "token" in
                            // the preferences file named by App.PREF_KEY_USER_TOKEN, then read
                            // back below as senderToken.
                            val userToken = task.result?.token.toString()
                            context?.getSharedPreferences(App.PREF_KEY_USER_TOKEN, Context.MODE_PRIVATE)
                                ?.edit()
                                ?.putString("token", userToken)
                                ?.apply()

                            //it dowload OK, upload post to server
                            val downloadUrl = uri.toString()
                            // imageUrl keeps the URL for addNotification, which runs later from
                            // getToken and stores it as postMediaUrl.
                            imageUrl = downloadUrl

                            // The receiver fields start empty or false and both vote lists start
                            // empty; createdAt is filled in by the server clock through
                            // serverTimestamp.
                            var battleDocument = hashMapOf<String, Any?>(
                                "createdAt" to FieldValue.serverTimestamp(),
                                "isAccepted" to false,
                                "isActive" to false,
                                "likes" to 0,
                                "senderPhotoUrl" to downloadUrl,
                                "senderProfile" to FirebaseAuth.getInstance().currentUser!!.uid,
                                "receiverPhotoUrl" to "",
                                "receiverProfile" to receiverId,
                                "senderToken" to context?.getSharedPreferences(App.PREF_KEY_USER_TOKEN, Context.MODE_PRIVATE)?.getString("token", "")
                                    .toString().trim(),
                                "receiverToken" to "",
                                "senderUserName" to sharedPreferences?.getString(App.PREF_KEY_USERNAME, "").toString().trim(),
                                "receiverUserName" to receiverUserName,
                                "threshold" to voteLimit,
                                "type" to battleType,
                                "voters" to ArrayList<String>(),
                                "votes" to ArrayList<String>()
                            )

                            var db = FirebaseFirestore.getInstance()
                            // document() generates a new random ID for the battle; the field battle
                            // keeps it for the notification and the push.
                            val battleRef = db.collection("battle").document()
                            battle.id = battleRef.id
                            battleRef
                                .set(battleDocument)
                                .addOnSuccessListener {
                                    // getToken starts the notification chain in the background
                                    // while the dialog opens at once; the dialog's OK finishes the
                                    // activity whether or not those later steps have finished.
                                    getToken(receiverId)
                                    showBattleCreatedDialog()
                                }
                                .addOnFailureListener { e ->

                                }
                        })
                }.addOnFailureListener { uploadFailed() }

        }).addOnFailureListener { uploadFailed() }
    }

    /** Ends a send whose upload, download URL or token failed: the bar stops and the user is told. */
    private fun uploadFailed() {
        progressBar.visibility = View.GONE
        Toast.makeText(context, "Upload failed, please try again", Toast.LENGTH_LONG).show()
    }

    /**
     * Reads the receiver's document in "wavers"; when it holds a string "token", that becomes
     * token, otherwise token keeps its current value. Either way addNotification follows, but only
     * when the read succeeds.
     */
    internal fun getToken(forUser: String) {

        FirebaseFirestore.getInstance().collection("wavers")
            .document(forUser).get()
            .addOnSuccessListener { result ->

            if (result.getString("token") != null) {
                token = result.get("token") as String
            } else {
                battle.receiverToken

            }
            addNotification()
        }
    }

    private fun addNotification() {
        val sharedPreferences = context?.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        // Ties the battle id, sender, receiver and receiver token together under type
        // "battleRequest". The sender name falls back to "Someone" and the photo URL to empty when
        // the preferences lack them.
        var newNotification = hashMapOf<String, Any?>(
            "postId" to battle.id,
            "senderId" to FirebaseAuth.getInstance().currentUser!!.uid,
            "receiverId" to receiverId,
            "senderName" to sharedPreferences?.getString(App.PREF_KEY_USERNAME, "Someone")
                .toString(),
            "message" to "",
            "profileImageUrl" to sharedPreferences?.getString(
                App.PREF_KEY_PROFILE_PHOTO_URL,
                ""
            ).toString(),
            "type" to "battleRequest",
            "notificationDate" to FieldValue.serverTimestamp(),
            "receiverToken" to token,
            "postMediaUrl" to imageUrl
        )
        // add() gives the notification its own generated id; the push call follows only when this
        // write succeeds.
        FirebaseFirestore.getInstance()
            .collection("notifications")
            .add(newNotification)
            .addOnSuccessListener {
                sendPushNotification()
            }
    }

    /**
     * Calls the callable function "sendNotification" with postid, token, title and body, and maps
     * the function's returned data to a String. addNotification does not use the returned Task.
     */
    private fun sendPushNotification(): Task<String> {
        val sharedPreferences = context?.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        // Create the arguments to the callable function.
        val data = hashMapOf(
            "postid" to battle.id,
            "token" to token,
            "title" to (sharedPreferences?.getString(App.PREF_KEY_USERNAME, "Someone")
                .toString() + " challenged you to a wave battle"),
            "body" to "\uFE0FCheck your battles to accept or decline\uFE0F"
        )

        return functions
            .getHttpsCallable("sendNotification")
            .call(data)
            .continueWith { task ->
                task.result?.data as String
            }
    }

    /**
     * Set in uploadPost and read in addNotification; it stays empty until an upload's download URL
     * arrives.
     */
    var imageUrl = ""
    /**
     * setCancelable(false) leaves OK as the only way out, and OK finishes the host activity.
     */
    internal fun showBattleCreatedDialog() {
        val builder = android.app.AlertDialog.Builder(requireContext())
        builder.setMessage("You will be notified if this request is accepted. Voting will begin immediately once accepted")
            .setCancelable(false)
            .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, id ->
                activity?.finish()
            })
        val alert = builder.create()
        alert.setTitle("Battle Request Sent!")
        alert.show()
    }
}
