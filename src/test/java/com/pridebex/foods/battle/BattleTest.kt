package com.pridebex.foods.battle

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.iid.FirebaseInstanceId
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.db
import com.pridebex.foods.TestData.idle
import com.pridebex.foods.TestData.member
import com.pridebex.foods.main.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BattleTest {

    @Test
    fun requestAcceptAndTwoVotesCloseTheBattleAtItsLimit() {
        val bob = member("bob")
        val ann = member("ann")
        val create = Robolectric.buildActivity(CreateBattleActivity::class.java, Intent()
            .putExtra("RECEIVER_ID", bob).putExtra("RECEIVER_NAME", "bob")).setup().get()
        idle()
        pickPhoto(create, create.findViewById<ImageView>(R.id.ivBattlePhoto), R.drawable.ic_battle)
        create.findViewById<Button>(R.id.btnBattleType).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        create.findViewById<Button>(R.id.btnSetLimit).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        create.findViewById<Button>(R.id.btnSendRequest).performClick()
        idle()
        assertEquals("Battle Request Sent!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        var battle = onlyBattle()
        assertEquals(false, battle.get("isAccepted"))
        assertEquals(5L, battle.get("threshold"))
        assertEquals("killshot", battle.get("type"))
        val request = db.collection("notifications").whereEqualTo("type", "battleRequest").get().result.documents.single()
        assertEquals(battle.id, request.get("postId"))
        assertEquals(listOf(battle.id, "token-bob"), FirebaseFunctions.getInstance().getOutbox().last().let { listOf(it["postid"], it["token"]) })

        signIn("bob")
        val list = Robolectric.buildActivity(BattleActivity::class.java).setup().get()
        idle()
        val accept = Robolectric.buildActivity(AcceptBattleActivity::class.java, clickRow(list, 1)).setup().get()
        pickPhoto(accept, accept.findViewById<ImageView>(R.id.ivReceiverPhoto), R.drawable.no_photo)
        accept.findViewById<Button>(R.id.btnAcceptBattle).performClick()
        idle()
        battle = onlyBattle()
        val deviceToken = FirebaseInstanceId.getInstance().instanceId.result.token
        assertEquals(listOf(true, true, deviceToken), listOf(battle.get("isAccepted"), battle.get("isActive"), battle.get("receiverToken")))
        assertTrue((battle.get("receiverPhotoUrl") as String).isNotEmpty())
        assertEquals("bob accepted your wave battle", FirebaseFunctions.getInstance().getOutbox().last()["title"])
        assertTrue(accept.isFinishing)

        // three earlier voters chose bob; the limit is 5
        db.collection("battle").document(battle.id).update("receiverVotes", FieldValue.arrayUnion("v1", "v2", "v3"),
            "voters", FieldValue.arrayUnion("v1", "v2", "v3"), "votes", FieldValue.arrayUnion(bob))
        idle()
        member("cat")
        voteForReceiver()
        assertEquals(true, onlyBattle().get("isActive"))
        member("dan")
        voteForReceiver()
        battle = onlyBattle()
        assertEquals(false, battle.get("isActive"))
        assertEquals(5, (battle.get("receiverVotes") as List<*>).size)
        val push = FirebaseFunctions.getInstance().getOutbox().last()
        assertEquals(listOf(battle.id, deviceToken, "dan voted for you in a wave battle"), listOf(push["postid"], push["token"], push["title"]))
        val votes = db.collection("notifications").whereEqualTo("type", "battleVote").get().result.documents
        assertEquals(listOf(bob, bob), votes.map { it.get("receiverId") })

        signIn("bob")
        Robolectric.buildActivity(BattleActivity::class.java).setup()
        idle()
        assertEquals("1 - 0", db.collection("wavers").document(bob).get().result.get("battleRecord"))
        signIn("ann")
        Robolectric.buildActivity(BattleActivity::class.java).setup()
        idle()
        assertEquals("0 - 1", db.collection("wavers").document(ann).get().result.get("battleRecord"))
    }

    @Test
    fun aSecondVoteBySameMemberIsRefused() {
        val bob = member("bob")
        val ann = member("ann")
        seedBattle(ann, "ann", bob, "bob", accepted = true)
        member("cat")
        voteForReceiver()
        val list = Robolectric.buildActivity(BattleActivity::class.java).setup().get()
        idle()
        val detail = Robolectric.buildActivity(BattleDetailActivity::class.java, clickRow(list, 0)).setup().get()
        idle()
        val button = detail.findViewById<Button>(R.id.btnSubmitVote)
        assertEquals("Vote Locked In", button.text.toString())
        button.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("You can not vote in the same battle twice", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(1, (onlyBattle().get("voters") as List<*>).size)
        detail.onBackPressed()
        assertTrue(detail.isFinishing)
    }

    @Test
    fun myBattlesShowsAWaitingRequestAndDecliningDeletesIt() {
        val ann = member("ann")
        val bob = member("bob")
        seedBattle(ann, "ann", bob, "bob", accepted = false)
        val list = Robolectric.buildActivity(BattleActivity::class.java).setup().get()
        idle()
        val rv = list.findViewById<RecyclerView>(R.id.rvBattles)
        assertEquals(0, rv.adapter!!.itemCount)
        val intent = clickRow(list, 1)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("ann requested", row.findViewById<TextView>(R.id.tvVersus).text.toString())
        assertEquals("Waiting for your response", row.findViewById<TextView>(R.id.tvBattleLeader).text.toString())
        val accept = Robolectric.buildActivity(AcceptBattleActivity::class.java, intent).setup().get()
        accept.findViewById<Button>(R.id.btnDeclineBattle).performClick()
        idle()
        assertTrue(accept.isFinishing)
        assertTrue(db.collection("battle").get().result.isEmpty)
    }

    private fun signIn(name: String) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("$name@example.com", "secret123")
        idle()
        RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE).edit()
            .putString(App.PREF_KEY_USERNAME, name).commit()
    }

    private fun onlyBattle(): DocumentSnapshot = db.collection("battle").get().result.documents.single()

    /** A battle as CreateBattleFragment writes it and, when [accepted], as AcceptBattleActivity completes it. */
    private fun seedBattle(sender: String, senderName: String, receiver: String, receiverName: String, accepted: Boolean) {
        db.collection("battle").document().set(hashMapOf(
            "createdAt" to FieldValue.serverTimestamp(), "isAccepted" to accepted, "isActive" to accepted, "likes" to 0,
            "senderPhotoUrl" to "file:///battle/$senderName.jpg", "senderProfile" to sender,
            "receiverPhotoUrl" to if (accepted) "file:///battle/$receiverName.jpg" else "", "receiverProfile" to receiver,
            "senderToken" to "token-$senderName", "receiverToken" to if (accepted) "token-$receiverName" else "",
            "senderUserName" to senderName, "receiverUserName" to receiverName, "threshold" to 5, "type" to "fourway",
            "voters" to ArrayList<String>(), "votes" to ArrayList<String>()))
        idle()
    }

    /** Taps [view], which opens the gallery, and answers with the image [drawable]. */
    private fun pickPhoto(activity: Activity, view: View, drawable: Int) {
        view.performClick()
        val pick = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        val photo = Uri.parse("android.resource://${activity.packageName}/$drawable")
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        idle()
    }

    /** Selects [tab] in the battle list and taps its first row; returns the intent it starts. */
    private fun clickRow(list: BattleActivity, tab: Int): Intent {
        list.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        idle()
        val rv = list.findViewById<RecyclerView>(R.id.rvBattles)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return shadowOf(list).nextStartedActivity
    }

    /** The signed-in member opens the only battle from All Battles and votes for its receiver. */
    private fun voteForReceiver() {
        val list = Robolectric.buildActivity(BattleActivity::class.java).setup().get()
        idle()
        val detail = Robolectric.buildActivity(BattleDetailActivity::class.java, clickRow(list, 0)).setup().get()
        idle()
        detail.findViewById<Button>(R.id.btnSubmitVote).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<TextView>(R.id.btnVoteReceiver)!!.performClick()
        idle()
        assertTrue(detail.isFinishing)
    }
}
