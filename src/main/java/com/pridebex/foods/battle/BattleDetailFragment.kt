/*
 * Shows one battle between two competitors from the fragment arguments, with their photos, vote
 * tallies and outcome, and lets a signed-in user cast a single vote. onCreate reads the Battle,
 * onCreateView binds the views, computes the tallies and wires the vote button, whose checks lead
 * to the bottom sheet built in showVoteDialog. A choice there goes to submitVote, which writes the
 * vote to the battle document in Firestore. On success it shows a confirmation and calls
 * addNotification, which stores a notification document and then calls the sendNotification cloud
 * function. The battle field, the two tallies and selectedToken are shared state that these steps
 * read in that order.
 */
package com.pridebex.foods.battle

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.attachmentviewer.model.MediaAttachment
import com.pridebex.foods.attachmentviewer.ui.AttachmentActivity
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Battle
import com.pridebex.foods.onboarding.OnboardingActivity
import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions

class BattleDetailFragment : Fragment() {

    lateinit var llCompetitorPhotos: LinearLayout
    lateinit var ivSenderPhoto: ImageView
    lateinit var ivReceiverPhoto: ImageView
    lateinit var tvSenderScore: TextView
    lateinit var tvReceiverScore: TextView
    lateinit var tvBattleDetails: TextView
    lateinit var tvVotesRemaining: TextView
    lateinit var btnSubmitVote: Button
    lateinit var currentUser: FirebaseUser
    /**
     * Holds an empty Battle only until onCreate replaces it with the one from the arguments; every
     * later method reads from this field.
     */
    var battle = Battle()
    /**
     * Tallies set once in onCreateView and not refreshed after a vote; submitVote compares them
     * with the threshold to decide whether the new vote is the deciding one.
     */
    var senderVotes = 0
    var receiverVotes = 0
    /**
     * Set by submitVote to the push token of the competitor being voted for, then read again in
     * addNotification's success callback, so it must be assigned before the Firestore write
     * starts.
     */
    var selectedToken = ""
    var functions: FirebaseFunctions = FirebaseFunctions.getInstance()
    var token = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must carry a serializable Battle under the "BATTLE" key; the cast throws
        // if it is absent or of another type.
        battle = arguments?.getSerializable("BATTLE") as Battle
        activity?.title = battle.senderName + " VS " + battle.receiverName

    }

    private fun showCantVoteForYourselfDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Nice Try")
        builder.setMessage("You can not vote in battles that you participate in")
        builder.setPositiveButton("OK") { _, _ -> }

        val dialog = builder.create()
        dialog.show()
    }

    private fun showCantVoteAgainDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Vote Locked")
        builder.setMessage("You can not vote in the same battle twice")
        builder.setPositiveButton("OK") { _, _ -> }

        val dialog = builder.create()
        dialog.show()
    }


    private fun showBattleOverDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Voting Inactive")
        builder.setMessage("This battle has ended and is no longer accepting votes")
        builder.setPositiveButton("OK") { _, _ -> }

        //showing the alert dialog
        val dialog = builder.create()
        dialog.show()
    }


    /**
     * Shown when no Firebase user is signed in; the dialog cannot be cancelled, so the user must
     * pick OK, which opens onboarding, or Not Now, which does nothing.
     */
    private fun showNonUserDialog() {
        //Uses a builder to create our login alert dialog
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setMessage("Log in or create an account to vote in wave battles").setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton("OK"
                ) { _, _ ->
                    val intent = Intent(context, OnboardingActivity::class.java)
                    activity?.startActivity(intent)

                }.setNegativeButton("Not Now") { _, _ ->

                }

        //showing the alert dialog
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The layout root is cast to a nullable RelativeLayout, and the non-null assertion on the
        // next line throws if inflation yields null.
        val view =
                inflater.inflate(R.layout.fragment_battle_detail, container, false) as RelativeLayout?
        btnSubmitVote = view?.findViewById(R.id.btnSubmitVote)!!
        // Checks run in this order: signed in, not already in the voters list, not one of the two
        // competitors, battle still active; only when all pass does the vote sheet open, otherwise
        // the first failing check picks the dialog.
        btnSubmitVote.setOnClickListener {
            if (FirebaseAuth.getInstance().currentUser != null) {
                // The voters list holds the uids of users who have already voted in this battle.
                if (!battle.voters.contains(FirebaseAuth
                                .getInstance()
                                .currentUser?.uid)) {
                    if (battle.senderProfile != FirebaseAuth
                                    .getInstance()
                                    .currentUser?.uid && battle.receiverProfile != FirebaseAuth
                                    .getInstance()
                                    .currentUser?.uid) {
                        if (battle.isActive) {
                            showVoteDialog()
                        } else {
                            showBattleOverDialog()
                        }
                    } else {
                        showCantVoteForYourselfDialog()
                    }
                } else {
                    showCantVoteAgainDialog()
                }

            } else {
                showNonUserDialog()
            }

        }


        llCompetitorPhotos = view.findViewById(R.id.llTop)
        ivSenderPhoto = view.findViewById(R.id.ivSenderPhoto)
        ivReceiverPhoto = view.findViewById(R.id.ivReceiverPhoto)
        tvSenderScore = view.findViewById(R.id.tvSenderScore)
        tvReceiverScore = view.findViewById(R.id.tvReceiverScore)
        tvBattleDetails = view.findViewById(R.id.tvBattleDetails)
        tvVotesRemaining = view.findViewById(R.id.tvVotesNeeded)

        // Only relabels the button; clicks still go through the listener above, which shows the
        // already-voted dialog for such users.
        if (FirebaseAuth.getInstance().currentUser?.uid != null) {
            if (battle.voters.contains(FirebaseAuth.getInstance().currentUser?.uid)) {
                btnSubmitVote.text = "Vote Locked In"
            }
        }

        Glide.with(requireContext())
                .load(battle.senderPhotoUrl)
                .centerCrop()
                .into(ivSenderPhoto)

        Glide.with(requireContext())
                .load(battle.receiverPhotoUrl)
                .centerCrop()
                .into(ivReceiverPhoto)

        // The threshold is shown as is, not minus the votes already cast.
        tvVotesRemaining.text = battle.threshold.toString()
        tvBattleDetails.text = "The first waver to reach " + battle.threshold.toString() + " votes will win this battle"

        // When both per-side uid lists are empty, the tallies fall back to counting entries of the
        // votes list that match each profile id; for example votes [A, B, A] with sender A and
        // receiver B gives 2 to 1. Entries matching neither profile are ignored.
        if (battle.senderVotes.isEmpty() && battle.receiverVotes.isEmpty()) {
            for (vote in battle.votes) {
                if (vote == battle.senderProfile) {
                    senderVotes++
                } else if (vote == battle.receiverProfile) {
                    receiverVotes++
                }
            }
        } else {
            // Otherwise each side's tally is the number of voter uids stored under that side.
            senderVotes = battle.senderVotes.size
            receiverVotes = battle.receiverVotes.size
        }

        // Picks the singular word only for exactly one vote, so 0 shows as "0 Votes".
        val senderVotesWord = if (senderVotes == 1) "Vote" else "Votes"
        val receiverVotesWord = if (receiverVotes == 1) "Vote" else "Votes"
        // Equal tallies make both flags false, which selects the "tied" text below.
        val senderWon = senderVotes > receiverVotes
        val receiverWon = senderVotes < receiverVotes

        val winnerString = if (senderWon) {
            battle.senderName + " won"
        } else if (receiverWon) {
            battle.receiverName + " won"
        } else {
            battle.senderName + " and " + battle.receiverName + " tied"
        }
        tvSenderScore.text = "$senderVotes $senderVotesWord"
        tvReceiverScore.text = "$receiverVotes $receiverVotesWord"
        // For ended battles this replaces the threshold text set above with the outcome; for 7 to
        // 5 it reads "... sender won with a score of 7 to 5".
        if (!battle.isActive) {
            tvBattleDetails.text = "This battle has ended. $winnerString with a score of $senderVotes to $receiverVotes"
        }

        // Tapping the photo row opens the attachment viewer with the receiver's photo first and
        // the sender's second, each captioned with the competitor's name.
        llCompetitorPhotos.setOnClickListener {
            var attachmentList = ArrayList<MediaAttachment>()
            var receiverAttachment = MediaAttachment(
                    battle.receiverPhotoUrl,
                    MediaAttachment.MIME_PATTERN_IMAGE,
                    null,
                    battle.receiverName
            )
            attachmentList.add(receiverAttachment)
            var senderAttachment = MediaAttachment(
                    battle.senderPhotoUrl,
                    MediaAttachment.MIME_PATTERN_IMAGE,
                    null,
                    battle.senderName
            )
            attachmentList.add(senderAttachment)
            // The cast requires the fragment to be attached to an activity when the row is tapped.
            AttachmentActivity.startActivity(activity as Context, attachmentList)
        }



        return view
    }

    /**
     * selectedVote is a competitor's profile id; any value other than senderProfile is treated as
     * a vote for the receiver, both for the token and for the "receiverVotes" field.
     */
    private fun submitVote(selectedVote: String) {
        var voteGroup = ""
        if (FirebaseAuth.getInstance().currentUser != null) {
            if (selectedVote == battle.senderProfile) {
                selectedToken = battle.senderToken
                voteGroup = "senderVotes"
            } else {
                selectedToken = battle.receiverToken
                voteGroup = "receiverVotes"

            }

            // A vote is deciding when it brings that side's tally up to the threshold: with
            // threshold 10 and senderVotes 9, 10 − 9 = 1, so this path also sets isActive to
            // false.
            if (selectedVote == battle.senderProfile) {

                if (battle.threshold.toInt() - senderVotes == 1) {
                    // arrayUnion adds only elements not already in the array, so the voter's uid
                    // enters the side list and voters once, and the profile id enters votes at
                    // most once.
                    val itemRef = FirebaseFirestore
                            .getInstance()
                            .collection("battle")
                            .document(battle.id)


                    // The deciding vote also closes the battle.
                    itemRef.update(voteGroup, FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "votes", FieldValue.arrayUnion(selectedVote),
                            "voters", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "isActive", false)
                            .addOnSuccessListener {
                                // After the write succeeds: log, show the confirmation, then
                                // create the notification; none of these run if the update fails,
                                // which is only logged.
                                Log.d("BUTTER", "VOTED IN ${battle.id}")
                                showVoteConfirmation()
                                addNotification(selectedVote, selectedToken)
                            }
                            .addOnFailureListener { e ->
                                Log.d(
                                        "BUTTER",
                                        "FAILED ADDING ITEM LIKE"
                                )
                            }
                } else {
                    // Non-deciding vote: the same three array updates without touching isActive.
                    val itemRef = FirebaseFirestore
                            .getInstance()
                            .collection("battle")
                            .document(battle.id)
                    itemRef.update(voteGroup, FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "votes", FieldValue.arrayUnion(selectedVote),
                            "voters", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid))
                            .addOnSuccessListener {
                                Log.d("BUTTER", "VOTED IN ${battle.id}")
                                showVoteConfirmation()
                                addNotification(selectedVote, selectedToken)
                            }
                            .addOnFailureListener { e ->
                                Log.d(
                                        "BUTTER",
                                        "FAILED ADDING ITEM LIKE"
                                )
                            }
                }
            } else {
                // Same rule for the receiver: with threshold 5 and receiverVotes 4, 5 − 4 = 1, so
                // this update closes the battle.
                if (battle.threshold.toInt() - receiverVotes == 1) {
                    val itemRef = FirebaseFirestore
                            .getInstance()
                            .collection("battle")
                            .document(battle.id)


                    // The deciding vote also closes the battle.
                    itemRef.update(voteGroup, FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "votes", FieldValue.arrayUnion(selectedVote),
                            "voters", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "isActive", false)
                            .addOnSuccessListener {
                                Log.d("BUTTER", "VOTED IN ${battle.id}")
                                showVoteConfirmation()
                                addNotification(selectedVote, selectedToken)
                            }
                            .addOnFailureListener { e ->
                                Log.d(
                                        "BUTTER",
                                        "FAILED ADDING ITEM LIKE"
                                )
                            }
                } else {
                    // Non-deciding receiver vote, leaving isActive unchanged.
                    val itemRef = FirebaseFirestore
                            .getInstance()
                            .collection("battle")
                            .document(battle.id)
                    itemRef.update(voteGroup, FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "votes", FieldValue.arrayUnion(selectedVote),
                            "voters", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid))
                            .addOnSuccessListener {
                                Log.d("BUTTER", "VOTED IN ${battle.id}")
                                showVoteConfirmation()
                                addNotification(selectedVote, selectedToken)
                            }
                            .addOnFailureListener { e ->
                                Log.d(
                                        "BUTTER",
                                        "FAILED ADDING ITEM LIKE"
                                )
                            }
                }
            }
        }
    }

    /**
     * Anchors a long snackbar on the vote button with white text, then finishes the hosting
     * activity right after showing it; the OK action also finishes the activity.
     */
    private fun showVoteConfirmation() {

        val snackbar = Snackbar.make(btnSubmitVote, "Vote Submitted!", Snackbar.LENGTH_LONG)
        //Retrieves a view which is provided by the SnackBar
        val snackbarView = snackbar.getView()
        //Retrieves a TextView from view. The TextView holds all text in SnackBar
        val tv = snackbarView.findViewById<TextView>(R.id.snackbar_text)
        //Sets the color of TextView text
        tv.setTextColor(Color.WHITE)

        snackbar.setAction("OK")
        {
            activity?.finish()
        }
        snackbar.show()

        activity?.finish()
    }


    /**
     * The vote sheet layout must contain the three ids below as TextViews; the casts throw if any
     * lookup returns null.
     */
    private fun showVoteDialog() {
        var bottomSheetDialog: BottomSheetDialog = BottomSheetDialog(requireContext())
        bottomSheetDialog.setContentView(R.layout.layout_vote_sheet)

        var btnVoteSender: TextView = bottomSheetDialog.findViewById<TextView>(R.id.btnVoteSender) as TextView
        // The sender button carries "(Left)" and the receiver button "(Right)" after each name.
        btnVoteSender.text = battle.senderName + " (Left)"
        var btnVoteReceiver: TextView = bottomSheetDialog.findViewById<TextView>(R.id.btnVoteReceiver) as TextView
        btnVoteReceiver.text = battle.receiverName + " (Right)"
        var btnCancelVote: TextView = bottomSheetDialog.findViewById<TextView>(R.id.btnCancelVote) as TextView

        btnVoteSender.setOnClickListener {
            // The sheet is dismissed before submitVote runs, so it is already gone when the
            // confirmation or notification appears.
            bottomSheetDialog.dismiss()
            submitVote(battle.senderProfile)
        }

        btnVoteReceiver.setOnClickListener {
            bottomSheetDialog.dismiss()
            submitVote(battle.receiverProfile)
        }

        btnCancelVote.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.show()

    }

    /**
     * Builds a "battleVote" notification for the competitor who received the vote; receiverId is
     * that competitor's profile id and receiverToken their push token.
     */
    private fun addNotification(receiverId: String, receiverToken: String) {
        // If the fragment has no context the preferences are null, and the later getString calls
        // then turn into the text "null" through toString.
        val sharedPreferences: SharedPreferences? = context?.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        val db = FirebaseFirestore.getInstance()
        val notifDocument: MutableMap<String, Any?> = HashMap()
        notifDocument["postId"] = battle.id
        // Asserts a signed-in user; submitVote only reaches here after a successful write made
        // while a user was signed in, but the assertion throws if they signed out before this
        // callback runs.
        notifDocument["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        notifDocument["receiverId"] = receiverId
        // Falls back to "Someone" when no username is stored, and profileImageUrl falls back to an
        // empty string.
        notifDocument["senderName"] = sharedPreferences?.getString(App.PREF_KEY_USERNAME, "Someone").toString()
        notifDocument["message"] = ""
        notifDocument["profileImageUrl"] = sharedPreferences?.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString()
        notifDocument["type"] = "battleVote"
        // The timestamp is filled in by Firestore on write, not taken from the device clock.
        notifDocument["notificationDate"] = FieldValue.serverTimestamp()
        notifDocument["receiverToken"] = receiverToken
        // The media URL is always the sender's photo, whichever competitor received the vote.
        notifDocument["postMediaUrl"] = battle.senderPhotoUrl

        //send the above info to server
        db.collection("notifications").add(notifDocument)
                .addOnSuccessListener {
                    // Passes the selectedToken field, which submitVote set to the voted
                    // competitor's token before the writes began; the push call only follows a
                    // successful insert, and a failed insert has no listener.
                    sendPushNotification(selectedToken)
                }


    }

    /**
     * Sends the arguments below to the "sendNotification" callable function and returns its Task;
     * the caller in addNotification does not use the returned Task.
     */
    private fun sendPushNotification(receiverToken: String): Task<String> {
        // Create the arguments to the callable function.
        val sharedPreferences: SharedPreferences? = context?.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        // With no context the title starts with "null", because concatenating a null String? in
        // Kotlin yields that text.
        val data = hashMapOf(
                "postid" to battle.id,
                "token" to receiverToken,
                "title" to (sharedPreferences?.getString(App.PREF_KEY_USERNAME, "Someone") + " voted for you in a wave battle"),
                "body" to "\ufe0fCheck your battles for the latest results"
        )

        // The continuation reads the callable's result data as a String; on failure task.result
        // throws, so the returned Task fails with that exception.
        return functions.getHttpsCallable("sendNotification")
                .call(data)
                .continueWith { task ->
                    // This continuation runs on either success or failure, but if the task
                    // has failed then result will throw an Exception which will be
                    // propagated down.
                    task.result?.data as String
                }
    }

}
