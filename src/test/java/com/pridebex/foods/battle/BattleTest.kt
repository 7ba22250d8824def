/*
 * Robolectric tests of the battle flow, driven through the real screens. In them ann requests a
 * battle with bob, bob accepts or declines, and other members vote until the threshold closes the
 * battle. Each result is read back from the stored documents, the notifications collection and the
 * last recorded function call. Helpers seed battles directly, answer gallery picks with app
 * drawables, and open a battle by selecting a list tab and tapping its first row.
 */
package com.pridebex.foods.battle

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.iid.FirebaseInstanceId
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.db
import com.pridebex.foods.TestData.idle
import com.pridebex.foods.TestData.member
import com.pridebex.foods.TestData.open
import com.pridebex.foods.TestData.signIn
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
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BattleTest {

    @Test
    fun requestAcceptAndTwoVotesCloseTheBattleAtItsLimit() {
        val bob = member("bob")
        // member signs each new account in, so ann, made last, is the one making the request.
        val ann = member("ann")
        // Kept as a controller so the screen can be recreated below, as on a rotation.
        val screen = Robolectric.buildActivity(CreateBattleActivity::class.java,
            Intent().putExtra("RECEIVER_ID", bob).putExtra("RECEIVER_NAME", "bob")).setup()
        pickPhoto(screen.get(), R.id.ivBattlePhoto, R.drawable.ic_battle)
        // Picks the first entry of each dialog, which the checks below show to be the killshot
        // type and a limit of 5.
        for (button in listOf(R.id.btnBattleType, R.id.btnSetLimit)) {
            screen.get().findViewById<Button>(button).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        }
        // the photo, type and limit picked outlive a rotation
        val create = screen.recreate().get()
        assertEquals("5 Votes Needed", create.findViewById<Button>(R.id.btnSetLimit).text.toString())
        create.findViewById<Button>(R.id.btnSendRequest).performClick()
        idle()
        assertEquals("Battle Request Sent!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        var battle = onlyBattle()
        // Firestore returns whole numbers as Long, hence 5L; the type and isAccepted are as the
        // request leaves them.
        assertEquals(listOf(false, 5L, "killshot"), listOf("isAccepted", "threshold", "type").map { battle[it] })
        val request = db.collection("notifications").whereEqualTo("type", "battleRequest").get().result.documents.single()
        assertEquals(battle.id, request["postId"])
        assertEquals(listOf(battle.id, "token-bob"), FirebaseFunctions.getInstance().getOutbox().last().let { listOf(it["postid"], it["token"]) })

        signIn("bob")
        // Tab 1 of bob's list holds the waiting request, and its first row opens
        // AcceptBattleActivity.
        val acceptScreen = Robolectric.buildActivity(AcceptBattleActivity::class.java, clickRow(open(), 1)).setup()
        pickPhoto(acceptScreen.get(), R.id.ivReceiverPhoto, R.drawable.no_photo)
        val accept = acceptScreen.recreate().get()
        accept.findViewById<Button>(R.id.btnAcceptBattle).performClick()
        idle()
        battle = onlyBattle()
        // Accepting stores this device's instance id token as receiverToken, not the token-bob
        // from bob's member document.
        val deviceToken = FirebaseInstanceId.getInstance().instanceId.result.token
        assertEquals(listOf(true, true, deviceToken), listOf("isAccepted", "isActive", "receiverToken").map { battle[it] })
        assertTrue((battle["receiverPhotoUrl"] as String).isNotEmpty())
        assertEquals("bob accepted your wave battle", FirebaseFunctions.getInstance().getOutbox().last()["title"])
        assertTrue(accept.isFinishing)

        // three earlier voters chose bob; the limit is 5
        db.collection("battle").document(battle.id).update("receiverVotes", FieldValue.arrayUnion("v1", "v2", "v3"),
            "voters", FieldValue.arrayUnion("v1", "v2", "v3"), "votes", FieldValue.arrayUnion(bob))
        // Each new member signs up and stays signed in, so cat and then dan vote as distinct
        // voters.
        member("cat")
        voteForReceiver()
        assertEquals(true, onlyBattle()["isActive"])
        member("dan")
        voteForReceiver()
        battle = onlyBattle()
        // dan's vote is the fifth and reaches the threshold, so the battle closes.
        assertEquals(false, battle["isActive"])
        assertEquals(5, (battle["receiverVotes"] as List<*>).size)
        val push = FirebaseFunctions.getInstance().getOutbox().last()
        assertEquals(listOf(battle.id, deviceToken, "dan voted for you in a wave battle"), listOf(push["postid"], push["token"], push["title"]))
        val votes = db.collection("notifications").whereEqualTo("type", "battleVote").get().result.documents
        // Each vote adds one battleVote notification for the receiver, so two votes give two
        // entries for bob.
        assertEquals(listOf(bob, bob), votes.map { it["receiverId"] })

        // Records read as wins - losses, so bob won once and ann lost once; each check follows
        // that member opening BattleActivity.
        for ((name, uid, record) in listOf(Triple("bob", bob, "1 - 0"), Triple("ann", ann, "0 - 1"))) {
            signIn(name)
            open<BattleActivity>()
            assertEquals(record, TestData.doc("wavers", uid)["battleRecord"])
        }
    }

    @Test
    fun aSecondVoteBySameMemberIsRefused() {
        // One accepted battle with no voters, so cat's first vote makes cat its single voter.
        seedBattle(accepted = true)
        member("cat")
        voteForReceiver()
        val detail = open<BattleDetailActivity>(clickRow(open(), 0))
        val button = detail.findViewById<Button>(R.id.btnSubmitVote)
        // Reopening the battle shows the vote as taken before any tap.
        assertEquals("Vote Locked In", button.text.toString())
        button.performClick()
        idle()
        assertEquals("You can not vote in the same battle twice", TestData.dialogText())
        assertEquals(1, (onlyBattle()["voters"] as List<*>).size)
        detail.onBackPressed()
        assertTrue(detail.isFinishing)
    }

    @Test
    fun myBattlesShowsAWaitingRequestAndDecliningDeletesIt() {
        // One request that bob has not yet answered.
        seedBattle(accepted = false)
        signIn("bob")
        val list = open<BattleActivity>()
        val rv = list.findViewById<RecyclerView>(R.id.rvBattles)
        // The first tab lists nothing while the only battle is waiting to be accepted.
        assertEquals(0, rv.adapter!!.itemCount)
        val intent = clickRow(list, 1)
        // This row belongs to tab 1, which clickRow has just selected and laid out.
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("ann requested", row.findViewById<TextView>(R.id.tvVersus).text.toString())
        assertEquals("Waiting for your response", row.findViewById<TextView>(R.id.tvBattleLeader).text.toString())
        val accept = open<AcceptBattleActivity>(intent)
        accept.findViewById<Button>(R.id.btnDeclineBattle).performClick()
        idle()
        assertTrue(accept.isFinishing)
        assertTrue(TestData.docs("battle").isEmpty())
    }

    @Test
    fun eachUploadOfTheSameImageKeepsItsOwnFile() {
        val bob = member("bob")
        member("ann")
        // Two requests from ann to bob, both with the very same drawable.
        repeat(2) {
            val create = open<CreateBattleActivity>(Intent().putExtra("RECEIVER_ID", bob).putExtra("RECEIVER_NAME", "bob"))
            pickPhoto(create, R.id.ivBattlePhoto, R.drawable.ic_battle)
            create.findViewById<Button>(R.id.btnSendRequest).performClick()
            idle()
        }
        signIn("bob")
        val accept = open<AcceptBattleActivity>(clickRow(open(), 1))
        pickPhoto(accept, R.id.ivReceiverPhoto, R.drawable.ic_battle)
        accept.findViewById<Button>(R.id.btnAcceptBattle).performClick()
        idle()
        val battles = TestData.docs("battle")
        // The unanswered battle's empty receiverPhotoUrl is dropped by ifEmpty and mapNotNull. Two
        // sender URLs plus one receiver URL give three, and a set of three shows that no two
        // uploads share a file.
        val photos = battles.map { it.getString("senderPhotoUrl") } + battles.mapNotNull { it.getString("receiverPhotoUrl")!!.ifEmpty { null } }
        assertEquals(3, photos.toSet().size)
    }

    @Test
    fun aFailedUploadStopsTheBarAndSaysSo() {
        val bob = member("bob")
        member("ann")
        val create = open<CreateBattleActivity>(Intent().putExtra("RECEIVER_ID", bob).putExtra("RECEIVER_NAME", "bob"))
        // No bytes stand behind this photo, so its upload fails.
        create.findViewById<View>(R.id.ivBattlePhoto).performClick()
        // Answered directly rather than through pickPhoto, so the result carries this missing
        // file's Uri.
        shadowOf(create).receiveResult(shadowOf(create).nextStartedActivity, Activity.RESULT_OK,
            Intent().setData(Uri.parse("file:///no/such/photo.jpg")))
        create.findViewById<Button>(R.id.btnSendRequest).performClick()
        idle()
        assertEquals(View.GONE, create.findViewById<View>(R.id.progressBar).visibility)
        assertEquals("Upload failed, please try again", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rotatedBattleScreensKeepOneFormAndTheBackArrowLeaves() {
        seedBattle(accepted = true)
        member("cat")
        TestData.prefs.edit().putInt(App.PREF_KEY_ACCOUNT_VALUE, 1).commit()
        // Built with a component so its class name can be read back like the row intent's;
        // RECEIVER_ID here is the plain text bob, not a uid.
        val create = Intent(RuntimeEnvironment.getApplication(), CreateBattleActivity::class.java)
            .putExtra("RECEIVER_ID", "bob").putExtra("RECEIVER_NAME", "bob")
        for (intent in listOf(create, clickRow(open(), 0))) {
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<AppCompatActivity>, intent).setup()
            screen.recreate()
            idle()
            // After recreation the back stack holds one entry, so the screen did not add a second
            // form on top of the restored one.
            assertEquals(1, screen.get().supportFragmentManager.backStackEntryCount)
            shadowOf(screen.get()).clickMenuItem(android.R.id.home)
            idle()
            assertTrue(screen.get().isFinishing)
        }
    }

    @Test
    fun aRecycledRowShowsNoStaleVotesLeft() {
        // the oldest battle is still active with five voters (3 to 2), its limit; the others have none
        seedBattle(accepted = true, voters = listOf(0, 0, 0, 0, 0, 0, 0, 5))
        val rv = open<BattleActivity>().findViewById<RecyclerView>(R.id.rvBattles)
        // A list 100 px tall keeps only a few rows bound at once.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 100)
        // Scrolling down in 100 px steps brings row 7 into view while earlier rows scroll out, so
        // their holders get reused.
        repeat(20) { rv.scrollBy(0, 100) }
        val row = rv.findViewHolderForAdapterPosition(7)!!.itemView
        // Row 7 has reached its limit, so its votes-left text must be empty, not a count left over
        // from the holder's previous row.
        assertEquals("", row.findViewById<TextView>(R.id.tvVotesLeft).text.toString())
    }

    private fun onlyBattle(): DocumentSnapshot = TestData.docs("battle").single()

    /**
     * Battles of ann against bob as CreateBattleFragment writes them and, when [accepted], as AcceptBattleActivity
     * completes them, newest first; one for each of [voters], the number who voted in it, the first three for ann.
     */
    private fun seedBattle(accepted: Boolean, voters: List<Int> = listOf(0)) {
        // Both accounts are made signed out, leaving each test to choose who is signed in.
        val ann = member("ann", signedIn = false)
        val bob = member("bob", signedIn = false)
        // n voters get the ids v1 to vn, with the first three in senderVotes and the rest in
        // receiverVotes. For n = 5, v1-v3 go to ann and v4, v5 go to bob; for n = 2, both go to
        // ann.
        voters.forEachIndexed { i, n ->
            val ids = (1..n).map { "v$it" }
            // The battle at index i is dated 1,000,000 - i ms, so index 0 is the newest and index
            // 7 of eight is the oldest.
            db.collection("battle").document().set(hashMapOf(
                "createdAt" to Timestamp(Date(1_000_000L - i)), "isAccepted" to accepted, "isActive" to accepted, "likes" to 0,
                "senderPhotoUrl" to "file:///battle/ann.jpg", "senderProfile" to ann, "senderToken" to "token-ann",
                "receiverPhotoUrl" to if (accepted) "file:///battle/bob.jpg" else "", "receiverProfile" to bob,
                "receiverToken" to if (accepted) "token-bob" else "", "senderUserName" to "ann", "receiverUserName" to "bob",
                "threshold" to 5, "type" to "fourway", "voters" to ArrayList(ids), "votes" to ArrayList<String>(),
                "senderVotes" to ArrayList(ids.take(3)), "receiverVotes" to ArrayList(ids.drop(3))))
        }
        // One idle after the loop lets all the pending writes finish.
        idle()
    }

    /** Taps [view], which opens the gallery, and answers with the image [drawable]. */
    private fun pickPhoto(activity: Activity, view: Int, drawable: Int) {
        activity.findViewById<View>(view).performClick()
        val pick = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        // An android.resource Uri of an app drawable gives the screen real image bytes to load and
        // upload.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
            Intent().setData(Uri.parse("android.resource://${activity.packageName}/$drawable")))
        idle()
    }

    /** Selects [tab] in the battle list and taps its first row; returns the intent it starts. */
    private fun clickRow(list: BattleActivity, tab: Int): Intent {
        list.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        idle()
        val rv = list.findViewById<RecyclerView>(R.id.rvBattles)
        // Without a layout no row has a view holder, and findViewHolderForAdapterPosition returns
        // null.
        TestData.layOut(rv)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The tap's intent is taken off the queue rather than launched, and callers build the
        // target activity from it themselves.
        return shadowOf(list).nextStartedActivity
    }

    /** The signed-in member opens the only battle from All Battles and votes for its receiver. */
    private fun voteForReceiver() {
        val detail = open<BattleDetailActivity>(clickRow(open(), 0))
        detail.findViewById<Button>(R.id.btnSubmitVote).performClick()
        TestData.tapInDialog(R.id.btnVoteReceiver)
        assertTrue(detail.isFinishing)
    }
}
