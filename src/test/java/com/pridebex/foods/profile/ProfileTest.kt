package com.pridebex.foods.profile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.functions.FirebaseFunctions
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.db
import com.pridebex.foods.TestData.idle
import com.pridebex.foods.main.App
import com.pridebex.foods.tools.log.ProgressLogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var bob: String
    private lateinit var alice: String

    @Before
    fun setUp() {
        App.blocked.clear()
        bob = TestData.member("bob", signedIn = false)
        alice = TestData.member("alice")
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    private fun profile(id: String) =
        open(ProfileActivity::class.java, Intent().putExtra("profile_id", id))

    /** Lays the list out and returns its rows (header first). */
    private fun rows(rv: RecyclerView): List<View> {
        idle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun ownProfileShowsHeaderPostsNewestFirstAndSettings() {
        TestData.post(alice, "alice", daysAgo = 3, ratings = listOf(4, 5))
        val newest = TestData.post(alice, "alice", daysAgo = 0, ratings = listOf(3))
        val activity = profile(alice)
        val rows = rows(activity.findViewById(R.id.rvPosts))

        assertEquals(3, rows.size)
        assertEquals("Firstalice Lastalice", text(rows[0], R.id.profileFullname))
        assertEquals("2", text(rows[0], R.id.tvPostsCount))
        assertTrue(text(rows[0], R.id.profilePatternType).startsWith("4.00 ⭐️⭐️⭐️⭐️▫️ (3)"))
        assertEquals("caption $newest", text(rows[1], R.id.message))

        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        assertEquals(ProfileSettingsActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anotherProfileOffersOptionsSheetAndLeavesPastTheAd() {
        db.collection("wavers").document(bob).update("instagram", "bob.cooks")
        idle()
        val activity = profile(bob)
        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.btnUnblock)!!.visibility)

        sheet.findViewById<View>(R.id.btnProgress)!!.performClick()
        val log = shadowOf(activity).nextStartedActivity
        assertEquals(ProgressLogActivity::class.java.name, log.component!!.className)
        assertEquals(bob, log.getStringExtra("userid"))

        sheet.findViewById<View>(R.id.btnInstagram)!!.performClick()
        assertEquals("http://instagram.com/bob.cooks", shadowOf(activity).nextStartedActivity.data.toString())

        shadowOf(activity).clickMenuItem(android.R.id.home)
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun followThenUnfollow() {
        val activity = profile(bob)
        val follow = rows(activity.findViewById(R.id.rvPosts))[0].findViewById<Button>(R.id.btnFollow)
        assertEquals("FOLLOW", follow.text.toString())
        follow.performClick()
        idle()

        assertEquals(listOf(alice), db.collection("wavers").document(bob).get().result.get("followers"))
        assertEquals(listOf(bob), db.collection("wavers").document(alice).get().result.get("following"))
        val notes = db.collection("notifications").get().result.documents
        assertEquals(1, notes.size)
        assertEquals("follow", notes[0].getString("type"))
        assertEquals(bob, notes[0].getString("receiverId"))
        val push = FirebaseFunctions.getInstance().outbox.single()
        assertEquals("token-bob", push["token"])
        assertEquals("alice followed you", push["title"])

        // Coming back later, the button knows alice follows bob and unfollows after the prompt.
        val again = rows(profile(bob).findViewById(R.id.rvPosts))[0].findViewById<Button>(R.id.btnFollow)
        assertEquals("FOLLOWING", again.text.toString())
        again.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("FOLLOW", again.text.toString())
        assertEquals(emptyList<String>(), db.collection("wavers").document(bob).get().result.get("followers"))
        assertEquals(emptyList<String>(), db.collection("wavers").document(alice).get().result.get("following"))
    }

    @Test
    fun profileWithNoPostsStillShowsHeader() {
        val rows = rows(profile(alice).findViewById(R.id.rvPosts))
        assertEquals(1, rows.size)
        assertEquals("Firstalice Lastalice", text(rows[0], R.id.profileFullname))
        assertEquals("0", text(rows[0], R.id.tvPostsCount))
    }

    @Test
    fun likeOnAProfilePostNotifiesOnce() {
        val post = TestData.post(bob, "bob")
        val row = rows(profile(bob).findViewById(R.id.rvPosts))[1]
        row.findViewById<View>(R.id.ivLike).performClick()
        idle()

        assertEquals(listOf(alice), db.collection("post").document(post).get().result.get("likes_array"))
        assertEquals(1, db.collection("notifications").get().result.size())
        assertEquals(1, FirebaseFunctions.getInstance().outbox.size)
    }

    @Test
    fun followersCountOpensTheListAndARowOpensThatProfile() {
        db.collection("wavers").document(bob).update("followers", arrayListOf(alice))
        idle()
        val profile = profile(bob)
        rows(profile.findViewById(R.id.rvPosts))[0].findViewById<View>(R.id.tvFollowersCount).performClick()
        val intent = shadowOf(profile).nextStartedActivity
        assertEquals("followers", intent.getStringExtra("type"))

        val list = open(FollowersActivity::class.java, intent)
        val rows = rows(list.findViewById(R.id.rvFollowers))
        assertEquals(1, rows.size)
        assertEquals("alice", text(rows[0], R.id.tvFollowerUserName))
        rows[0].performClick()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        assertEquals(alice, next.getStringExtra("profile_id"))
    }
}
