/*
 * Robolectric tests drive AddCommentActivity, the single-post page, against data that TestData
 * seeds before each test. Most tests open the page with a serialized post under "post" or a bare
 * id under "post_id", act through view clicks and dialog buttons, then check stored documents, the
 * notifications collection, the FirebaseFunctions outbox and the page's own views. Each click is
 * followed by idle() so the work it queued has run before anything is asserted.
 */
package com.pridebex.foods.comments

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.functions.FirebaseFunctions
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.db
import com.pridebex.foods.TestData.docs
import com.pridebex.foods.TestData.idle
import com.pridebex.foods.TestData.postOf
import com.pridebex.foods.profile.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PostPageTest {
    /**
     * owner posts every post in these tests; viewer is the member whose id appears in likes_array
     * after a like, so it acts as the signed-in user.
     */
    private lateinit var owner: String
    private lateinit var viewer: String

    @Before
    fun setUp() {
        // Runs before the members are created so both are registered into freshly reset data.
        TestData.reset()
        owner = TestData.member("alice")
        viewer = TestData.member("bob")
    }

    /**
     * The value is Serializable so both a Post from postOf and a plain String id fit the one
     * extra.
     */
    private fun open(extra: String, value: java.io.Serializable): AddCommentActivity =
        TestData.open(Intent().putExtra(extra, value))

    private fun text(page: AddCommentActivity, id: Int) = page.findViewById<TextView>(id).text.toString()

    /**
     * Calls idle() after the click so listeners' queued work completes before the caller asserts.
     */
    private fun tap(page: AddCommentActivity, id: Int) {
        page.findViewById<View>(id).performClick()
        idle()
    }

    private fun comment(page: AddCommentActivity, text: String) {
        page.findViewById<EditText>(R.id.etComment).setText(text)
        tap(page, R.id.btnPostComment)
    }

    @Test
    fun openByPostShowsVideoStatsAverageAndComments() {
        // The ratings 5 and 4 give the expected average (5 + 4) / 2 = 4.50, shown with two
        // decimals.
        val id = TestData.post(owner, "alice", type = "video", ratings = listOf(5, 4))
        // A comment whose postId matches is added before opening, so the list holds one item and
        // the empty-state text is hidden.
        db.collection("comments").add(hashMapOf("postId" to id, "profileId" to owner, "userName" to "alice", "text" to "Mine"))
        val page = open("post", postOf(id))

        assertEquals("alice's post", page.toolbar.title)
        assertEquals("caption $id", text(page, R.id.tvCaption))
        assertEquals("0 Likes   0 Ratings", text(page, R.id.tvStats))
        assertEquals("🔥 4.50", text(page, R.id.tvAverageRating))
        assertNotNull(page.vvVideo.player)
        assertEquals(1, page.findViewById<RecyclerView>(R.id.rvComments).adapter!!.itemCount)
        assertEquals(View.GONE, page.findViewById<View>(R.id.tvNoComments).visibility)
    }

    @Test
    fun openByPostIdLoadsThePostWithItsType() {
        // Only an id is passed, so the page must load the post itself; a photo post hides the
        // video view, and with no comments the placeholder shows.
        val page = open("post_id", TestData.post(owner, "alice", type = "photo"))

        assertEquals("photo", page.post.type)
        assertEquals(View.GONE, page.vvVideo.visibility)
        assertEquals("alice's post", page.toolbar.title)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.tvNoComments).visibility)
    }

    @Test
    fun commentIsStoredNotifiedAndShownAndAnEmptyOneIsRefused() {
        val page = open("post", postOf(TestData.post(owner, "alice")))
        // One comment must store the text, write a "comment" notification for the owner, flag the
        // owner's wavers document, push once to the owner's token with the text as body, add one
        // list item and clear the input.
        comment(page, "Looks great")
        assertEquals("Looks great", docs("comments").single()["text"])
        val note = docs("notifications").single()
        assertEquals(listOf("comment", owner), listOf(note["type"], note["receiverId"]))
        assertEquals(true, TestData.doc("wavers", owner)["hasNotifications"])
        val push = FirebaseFunctions.getInstance().outbox.single()
        assertEquals(listOf("token-alice", "Looks great"), listOf(push["token"], push["body"]))
        assertEquals(1, page.findViewById<RecyclerView>(R.id.rvComments).adapter!!.itemCount)
        assertEquals("", text(page, R.id.etComment))

        // An empty comment only shows a toast, so the notification and outbox counts stay at 1.
        comment(page, "")
        assertEquals("You didn't even say anything....", ShadowToast.getTextOfLatestToast())
        assertEquals(1, docs("notifications").size)
        assertEquals(1, FirebaseFunctions.getInstance().outbox.size)
    }

    @Test
    fun likeAndRateSendOneNotificationAndOnePushEachThenLock() {
        val id = TestData.post(owner, "alice")
        val page = open("post", postOf(id))
        tap(page, R.id.ivLike)
        tap(page, R.id.ivRate)
        TestData.tapInDialog(R.id.btnRate4)

        val notes = docs("notifications").sortedBy { it.getString("type") }
        assertEquals(listOf("like", "rate"), notes.map { it["type"] })
        // A rating of 4 is written as four star characters in the notification message.
        assertEquals("\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f", notes[1]["message"])
        assertEquals(listOf("token-alice", "token-alice"), FirebaseFunctions.getInstance().outbox.map { it["token"] })
        val post = docs("post").single()
        assertEquals(listOf(viewer), post["likes_array"])
        assertEquals(listOf(4.0), post["rates_array_integers"])
        // A newly opened page starts with rating disabled, so the lock comes from the stored post,
        // not from the first page's state.
        assertFalse(open("post", postOf(id)).findViewById<View>(R.id.ivRate).isEnabled)
    }

    @Test
    fun rateKeepsScoresGivenSinceOpeningAndLikeAndRateLock() {
        val id = TestData.post(owner, "alice", ratings = listOf(5))
        val page = open("post", postOf(id))
        // A score of 3 is added after the page loaded; the rating write must keep it, giving 5, 3,
        // 4 rather than the page's copy plus 4.
        db.collection("post").document(id).update("rates_array_integers", FieldValue.arrayUnion(3))
        tap(page, R.id.ivRate)
        TestData.tapInDialog(R.id.btnRate4)
        tap(page, R.id.ivLike)

        assertEquals(listOf(5.0, 3.0, 4.0), (TestData.doc("post", id)["rates_array_integers"] as List<*>).map { (it as Number).toDouble() })
        assertFalse(page.ivRatePost.isEnabled || page.ivLikePost.isEnabled)
        assertFalse(open("post", postOf(id)).ivLikePost.isEnabled)
    }

    @Test
    fun commentOnAVideoReleasesTheLastPlayerAndPagesWithNoPostYetOrAnyMoreClose() {
        val id = TestData.post(owner, "alice", type = "video")
        val page = open("post", postOf(id))
        // The player is captured before commenting; its playback thread must end within 5 seconds,
        // showing the comment released it.
        val old = page.player
        comment(page, "Nice")
        old.playbackLooper.thread.join(5000)
        assertFalse(old.playbackLooper.thread.isAlive)

        // One page is destroyed right after create, before the post can load, and one loads the id
        // "deleted"; both pass only by not throwing.
        Robolectric.buildActivity(AddCommentActivity::class.java, Intent().putExtra("post_id", id)).create().destroy()
        Robolectric.buildActivity(AddCommentActivity::class.java, Intent().putExtra("post_id", "deleted")).setup().also { idle() }.destroy()
    }

    @Test
    fun guestCommentAsksForAnAccount() {
        // Signing out makes the user a guest, so posting shows the "Account Required" dialog and
        // stores nothing.
        FirebaseAuth.getInstance().signOut()
        comment(open("post", postOf(TestData.post(owner, "alice"))), "Hi")

        assertEquals("Account Required", TestData.dialogText(androidx.appcompat.R.id.alertTitle))
        assertTrue(docs("comments").isEmpty())
    }

    @Test
    fun menuProfileOpensThePosterAndUpLeavesPastTheAd() {
        val page = open("post", postOf(TestData.post(owner, "alice")))
        shadowOf(page).clickMenuItem(R.id.menu_profile)
        val next = shadowOf(page).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        assertEquals(owner, next.getStringExtra("profile_id"))

        // The interstitial must exist before Up is pressed; after idling, the page is finishing.
        assertNotNull(page.interstitial)
        shadowOf(page).clickMenuItem(android.R.id.home)
        idle()
        assertTrue(page.isFinishing)
    }
}
