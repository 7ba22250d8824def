package com.pridebex.foods.main

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.functions.FirebaseFunctions
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.db
import com.pridebex.foods.battle.CreateBattleActivity
import com.pridebex.foods.comments.AddCommentActivity
import com.pridebex.foods.model.Post
import com.pridebex.foods.onboarding.OnboardingActivity
import com.pridebex.foods.profile.PostsViewHolder
import com.pridebex.foods.profile.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class HomeFeedTest {
    private lateinit var ana: String

    @Before
    fun reset() {
        App.likes = ArrayList()
        App.ratings = ArrayList()
        App.blocked = ArrayList()
        ana = TestData.member("ana", signedIn = false)
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** Starts the app from its launcher screen and returns the Home tab. */
    private fun home(): Pair<MainActivity, HomeFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return main to main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
    }

    /** The row of [postId] in the feed with the top-wavers header, scrolled to the top. */
    private fun row(home: HomeFragment, postId: String): PostsViewHolder {
        val position = home.postsList.indexOfFirst { it.id == postId } + 1
        home.layoutManger.scrollToPositionWithOffset(position, 0)
        settle()
        return home.rvPosts.findViewHolderForAdapterPosition(position) as PostsViewHolder
    }

    private fun doc(collection: String, id: String): DocumentSnapshot = db.collection(collection).document(id).get().result

    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        settle()
    }

    private fun clickSheet(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<TextView>(id).performClick()
        settle()
    }

    @Test
    fun feedShowsNewestFirstUnderTopWaversRowThatOpensItsPost() {
        TestData.member("me")
        val top = TestData.post(ana, "ana", daysAgo = 3, ratings = listOf(4, 4, 4))
        val twoRatings = TestData.post(ana, "ana", daysAgo = 0, ratings = listOf(5, 5))
        val video = TestData.post(ana, "ana", daysAgo = 1, type = "video", ratings = listOf(5, 5, 5))
        val low = TestData.post(ana, "ana", daysAgo = 2, ratings = listOf(5, 5, 1))
        val (main, home) = home()

        assertEquals(listOf(twoRatings, video, low, top), home.postsList.map { it.id })
        assertEquals(listOf(top), home.topWaversList.map { it.id })
        assertEquals(5, home.rvPosts.adapter!!.itemCount)

        val header = home.rvPosts.findViewHolderForAdapterPosition(0)!!.itemView as RecyclerView
        header.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(AddCommentActivity::class.java.name, next.component!!.className)
        assertEquals(top, (next.getSerializableExtra("post") as Post).id)
    }

    @Test
    fun followingFilterKeepsPostsOfFollowedProfiles() {
        val bob = TestData.member("bob", signedIn = false)
        val me = TestData.member("me")
        db.collection("wavers").document(me).update("following", FieldValue.arrayUnion(ana))
        val anas = TestData.post(ana, "ana", daysAgo = 1)
        TestData.post(bob, "bob")
        val (main, home) = home()
        assertEquals(2, home.postsList.size)

        shadowOf(main).clickMenuItem(R.id.menu_filter)
        clickSheet(R.id.btnFilterFollowingPosts)

        assertEquals(listOf(anas), home.postsList.map { it.id })
        assertEquals(1, home.rvPosts.adapter!!.itemCount)
    }

    @Test
    fun likeIsStoredAndNotifiesTheOwnerOnce() {
        val me = TestData.member("me")
        val postId = TestData.post(ana, "ana")
        val (_, home) = home()

        row(home, postId).ivLikePost.performClick()
        settle()

        assertEquals(listOf(postId), doc("wavers", me)["likes"])
        assertEquals(listOf(me), doc("post", postId)["likes_array"])
        val notes = db.collection("notifications").get().result.documents
        assertEquals(listOf("like" to ana), notes.map { it.getString("type") to it.getString("receiverId") })
        val pushes = FirebaseFunctions.getInstance().getOutbox()
        assertEquals(listOf(listOf(postId, "token-ana", "me liked your post")),
            pushes.map { listOf(it["postid"], it["token"], it["title"]) })
    }

    @Test
    fun ratingIsStoredAndNotified() {
        val me = TestData.member("me")
        val postId = TestData.post(ana, "ana", ratings = listOf(5))
        val (_, home) = home()

        row(home, postId).ivRatePost.performClick()
        clickSheet(R.id.btnRate4)

        assertEquals(listOf(postId), doc("wavers", me)["ratings"])
        val post = doc("post", postId)
        assertEquals(listOf(me), post["rates_array"])
        assertEquals(listOf(5.0, 4.0), (post["rates_array_integers"] as List<*>).map { (it as Number).toDouble() })
        assertTrue(App.ratings.contains(postId))
        val note = db.collection("notifications").get().result.documents.single()
        assertEquals(listOf("rate", "4.0/5", ana), listOf(note["type"], note["message"], note["receiverId"]))
        val push = FirebaseFunctions.getInstance().getOutbox().single()
        assertEquals(listOf("token-ana", "me rated your plate"), listOf(push["token"], push["title"]))
    }

    @Test
    fun guestLikeAsksForAnAccountAndStoresNothing() {
        val postId = TestData.post(ana, "ana")
        val (main, home) = home()

        row(home, postId).ivLikePost.performClick()
        settle()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Log in or sign up to like posts and interact with other members",
            prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        clickDialog(DialogInterface.BUTTON_POSITIVE)

        assertEquals(OnboardingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(doc("post", postId)["likes_array"])
        assertTrue(db.collection("notifications").get().result.isEmpty)
    }

    @Test
    fun rowTapsOpenThePostWithItsFlagsAndTheProfile() {
        val me = TestData.member("me")
        val postId = TestData.post(ana, "ana")
        db.collection("wavers").document(me).update("likes", FieldValue.arrayUnion(postId))
        val (main, home) = home()

        val row = row(home, postId)
        row.ivPostComment.performClick()
        val post = shadowOf(main).nextStartedActivity
        assertEquals(AddCommentActivity::class.java.name, post.component!!.className)
        assertEquals(postId, (post.getSerializableExtra("post") as Post).id)
        assertTrue(post.getBooleanExtra("hasLikedPost", false))
        assertFalse(post.getBooleanExtra("hasRatedPost", true))

        row.ivProfilePhoto.performClick()
        val profile = shadowOf(main).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(ana, profile.getStringExtra("profile_id"))
    }

    @Test
    fun moreOptionsStartBattleAndBlockTheAuthor() {
        val me = TestData.member("me")
        val postId = TestData.post(ana, "ana")
        val (main, home) = home()

        row(home, postId).ivMoreOptions.performClick()
        clickSheet(R.id.btnBattle)
        val battle = shadowOf(main).nextStartedActivity
        assertEquals(CreateBattleActivity::class.java.name, battle.component!!.className)
        assertEquals(listOf(ana, "ana"), listOf(battle.getStringExtra("RECEIVER_ID"), battle.getStringExtra("RECEIVER_NAME")))

        row(home, postId).ivMoreOptions.performClick()
        clickSheet(R.id.btnBlockUser)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        clickDialog(DialogInterface.BUTTON_POSITIVE)

        assertEquals(listOf(ana), doc("wavers", me)["blocked"])
        assertTrue(App.blocked.contains(ana))
        assertTrue(home.postsList.isEmpty())
        assertEquals(1, home.rvPosts.adapter!!.itemCount)
    }

    @Test
    fun deletingOwnPostRemovesItFromTheFeed() {
        val me = TestData.member("me")
        val anas = TestData.post(ana, "ana", daysAgo = 1)
        val mine = TestData.post(me, "me")
        val (_, home) = home()
        assertEquals(View.GONE, row(home, anas).ivPostOptions.visibility)

        row(home, mine).ivPostOptions.performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)

        assertFalse(doc("post", mine).exists())
        assertEquals(listOf(anas), home.postsList.map { it.id })
    }

    @Test
    fun scrollingStopsOnAVideoRowPlaysThatRowAndMuteToggles() {
        TestData.member("me")
        TestData.post(ana, "ana", daysAgo = 0)
        TestData.post(ana, "ana", daysAgo = 1, type = "video")
        TestData.post(ana, "ana", daysAgo = 2)
        val (_, home) = home()

        home.rvPosts.smoothScrollToPosition(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        assertEquals(2, home.layoutManger.findFirstCompletelyVisibleItemPosition())
        val photo = home.rvPosts.findViewHolderForAdapterPosition(1) as PostsViewHolder
        val video = home.rvPosts.findViewHolderForAdapterPosition(2) as PostsViewHolder
        assertTrue(video.player.playWhenReady)
        assertFalse(photo.player.playWhenReady)

        video.ivMute.performClick()
        assertEquals(0f, video.player.volume)
    }
}
