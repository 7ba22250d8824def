package com.pridebex.foods.comments

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.functions.FirebaseFunctions
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.db
import com.pridebex.foods.TestData.idle
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Post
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PostPageTest {

    private lateinit var owner: String
    private lateinit var viewer: String

    @Before
    fun setUp() {
        App.likes.clear()
        App.ratings.clear()
        owner = TestData.member("alice")
        viewer = TestData.member("bob")
    }

    /** The post as the feed hands it over in the "post" extra. */
    private fun postOf(id: String): Post {
        val task = db.collection("post").document(id).get()
        idle()
        val d = task.result
        return Post().apply {
            this.id = id; profile = d.getString("profileId"); userName = d.getString("userName")
            imageUrl = d.getString("imageUrl"); caption = d.getString("caption"); type = d.getString("type")
            receiverToken = d.getString("receiverToken")
            @Suppress("UNCHECKED_CAST")
            (d.get("rates_array_integers") as List<Number>?)?.let { ratings = ArrayList(it) }
        }
    }

    private fun open(extra: String, value: java.io.Serializable): AddCommentActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AddCommentActivity::class.java).putExtra(extra, value)
        val activity = Robolectric.buildActivity(AddCommentActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    private fun docs(collection: String): List<Map<String, Any>> {
        val task = db.collection(collection).get()
        idle()
        return task.result.documents.map { it.data!! }
    }

    @Test
    fun openByPostShowsVideoStatsAverageAndComments() {
        val id = TestData.post(owner, "alice", type = "video", ratings = listOf(5, 4))
        db.collection("comments").add(hashMapOf("postId" to id, "profileId" to owner, "userName" to "alice", "text" to "Mine"))
        val page = open("post", postOf(id))

        assertEquals("alice's post", page.toolbar.title)
        assertEquals("caption $id", page.findViewById<TextView>(R.id.tvCaption).text.toString())
        assertEquals("0 Likes   0 Ratings", page.findViewById<TextView>(R.id.tvStats).text.toString())
        assertEquals("🔥 4.50", page.findViewById<TextView>(R.id.tvAverageRating).text.toString())
        assertNotNull(page.vvVideo.player)
        assertEquals(1, page.findViewById<RecyclerView>(R.id.rvComments).adapter!!.itemCount)
        assertEquals(View.GONE, page.findViewById<TextView>(R.id.tvNoComments).visibility)
    }

    @Test
    fun openByPostIdLoadsThePostWithItsType() {
        val id = TestData.post(owner, "alice", type = "photo")
        val page = open("post_id", id)

        assertEquals("photo", page.post.type)
        assertEquals(View.GONE, page.vvVideo.visibility)
        assertEquals("alice's post", page.toolbar.title)
        assertEquals(View.VISIBLE, page.findViewById<TextView>(R.id.tvNoComments).visibility)
    }

    @Test
    fun commentIsStoredNotifiedPushedToTheOwnerAndShown() {
        val id = TestData.post(owner, "alice")
        val page = open("post", postOf(id))
        page.findViewById<EditText>(R.id.etComment).setText("Looks great")
        page.findViewById<ImageView>(R.id.btnPostComment).performClick()
        idle()

        assertEquals("Looks great", docs("comments").single()["text"])
        val note = docs("notifications").single()
        assertEquals("comment", note["type"])
        assertEquals(owner, note["receiverId"])
        assertEquals(true, docs("wavers").first { it["id"] == owner }["hasNotifications"])
        val push = FirebaseFunctions.getInstance().outbox.single()
        assertEquals("token-alice", push["token"])
        assertEquals("Looks great", push["body"])
        assertEquals(1, page.findViewById<RecyclerView>(R.id.rvComments).adapter!!.itemCount)
        assertEquals("", page.findViewById<EditText>(R.id.etComment).text.toString())
    }

    @Test
    fun emptyCommentIsRefusedWithoutNotification() {
        val page = open("post", postOf(TestData.post(owner, "alice")))
        page.findViewById<ImageView>(R.id.btnPostComment).performClick()
        idle()

        assertEquals("You didn't even say anything....", ShadowToast.getTextOfLatestToast())
        assertTrue(docs("notifications").isEmpty())
        assertTrue(FirebaseFunctions.getInstance().outbox.isEmpty())
    }

    @Test
    fun likeSendsOneNotificationAndOnePush() {
        val id = TestData.post(owner, "alice")
        val page = open("post", postOf(id))
        page.findViewById<ImageView>(R.id.ivLike).performClick()
        idle()

        assertEquals("like", docs("notifications").single()["type"])
        assertEquals("token-alice", FirebaseFunctions.getInstance().outbox.single()["token"])
        assertEquals(listOf(viewer), docs("post").single()["likes_array"])
    }

    @Test
    fun rateSendsOneNotificationAndOnePushThenLocksTheButton() {
        val id = TestData.post(owner, "alice")
        val page = open("post", postOf(id))
        page.findViewById<ImageView>(R.id.ivRate).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btnRate4).performClick()
        idle()

        val note = docs("notifications").single()
        assertEquals("rate", note["type"])
        assertEquals("\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f", note["message"])
        assertEquals("token-alice", FirebaseFunctions.getInstance().outbox.single()["token"])
        assertEquals(listOf(4.0), docs("post").single()["rates_array_integers"])
        assertFalse(open("post", postOf(id)).findViewById<ImageView>(R.id.ivRate).isEnabled)
    }

    @Test
    fun guestCommentAsksForAnAccount() {
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
        val page = open("post", postOf(TestData.post(owner, "alice")))
        page.findViewById<EditText>(R.id.etComment).setText("Hi")
        page.findViewById<ImageView>(R.id.btnPostComment).performClick()
        idle()

        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Account Required", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(docs("comments").isEmpty())
    }

    @Test
    fun menuProfileOpensThePosterAndUpLeavesPastTheAd() {
        val page = open("post", postOf(TestData.post(owner, "alice")))
        shadowOf(page).clickMenuItem(R.id.menu_profile)
        val next = shadowOf(page).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        assertEquals(owner, next.getStringExtra("profile_id"))

        assertNotNull(page.interstitial)
        shadowOf(page).clickMenuItem(android.R.id.home)
        idle()
        assertTrue(page.isFinishing)
    }
}
