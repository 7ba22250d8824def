/*
 * Tests ProfileActivity and the screens it opens. It covers the header row's name, post count and
 * rating line, posts newest first, the options sheet for another member, following and unfollowing
 * with their notification and push, liking and rating from profile rows, rebinding view holders,
 * and the followers list. setUp creates bob signed out and then alice signed in, so every test
 * views either alice's own profile or bob's as alice. Row 0 of the posts list is the header and
 * posts follow it; rows are read only after TestData.layOut has laid the list out.
 */
package com.pridebex.foods.profile

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FieldValue
import com.google.firebase.functions.FirebaseFunctions
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.db
import com.pridebex.foods.TestData.doc
import com.pridebex.foods.TestData.idle
import com.pridebex.foods.tools.log.ProgressLogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var bob: String
    private lateinit var alice: String

    @Before
    fun setUp() {
        TestData.reset()
        bob = TestData.member("bob", signedIn = false)
        // alice is created last and stays signed in.
        alice = TestData.member("alice")
    }

    private fun profile(id: String) = TestData.open<ProfileActivity>(Intent().putExtra("profile_id", id))

    /** Lays the list out and returns its rows (header first). */
    private fun rows(rv: RecyclerView): List<View> {
        // Without a layout pass the RecyclerView has no children, so rows would come back empty.
        TestData.layOut(rv)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun rows(activity: ProfileActivity) = rows(activity.findViewById<RecyclerView>(R.id.rvPosts))

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun ownProfileShowsHeaderPostsNewestFirstAndSettings() {
        // Ratings 4, 5 and 3 over two posts give an average of 4.00 from 3 ratings, which the
        // header line shows.
        TestData.post(alice, "alice", daysAgo = 3, ratings = listOf(4, 5))
        val newest = TestData.post(alice, "alice", daysAgo = 0, ratings = listOf(3))
        val activity = profile(alice)
        val rows = rows(activity)

        // Three rows: the header plus two posts.
        assertEquals(3, rows.size)
        assertEquals("Firstalice Lastalice", text(rows[0], R.id.profileFullname))
        assertEquals("2", text(rows[0], R.id.tvPostsCount))
        assertTrue(text(rows[0], R.id.profilePatternType).startsWith("4.00 ⭐️⭐️⭐️⭐️▫️ (3)"))
        // The daysAgo = 0 post is the first row after the header.
        assertEquals("caption $newest", text(rows[1], R.id.message))

        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        assertEquals(ProfileSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anotherProfileOffersOptionsSheetAndLeavesPastTheAd() {
        db.collection("wavers").document(bob).update("instagram", "bob.cooks")
        val activity = profile(bob)
        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        // The unblock button is hidden in the sheet for bob.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnUnblock).visibility)

        TestData.tapInDialog(R.id.btnProgress)
        val log = shadowOf(activity).nextStartedActivity
        assertEquals(ProgressLogActivity::class.java.name, log.component!!.className)
        // The progress button opens the log for bob's id.
        assertEquals(bob, log.getStringExtra("userid"))

        TestData.tapInDialog(R.id.btnInstagram)
        // The Instagram button opens a url built from the stored handle.
        assertEquals("http://instagram.com/bob.cooks", shadowOf(activity).nextStartedActivity.data.toString())

        shadowOf(activity).clickMenuItem(android.R.id.home)
        // idle() lets the pending work run before finishing is checked.
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun followThenUnfollow() {
        val follow = rows(profile(bob))[0].findViewById<Button>(R.id.btnFollow)
        assertEquals("FOLLOW", follow.text.toString())
        follow.performClick()
        idle()

        // Following writes both sides: bob's followers and alice's following.
        assertEquals(listOf(alice), doc("wavers", bob)["followers"])
        assertEquals(listOf(bob), doc("wavers", alice)["following"])
        val note = TestData.docs("notifications").single()
        assertEquals(listOf("follow", bob), listOf(note["type"], note["receiverId"]))
        // One push is queued with bob's token and a title naming alice.
        val push = FirebaseFunctions.getInstance().outbox.single()
        assertEquals(listOf("token-bob", "alice followed you"), listOf(push["token"], push["title"]))

        val again = rows(profile(bob))[0].findViewById<Button>(R.id.btnFollow)
        // A reopened profile reads the stored follow and shows FOLLOWING.
        assertEquals("FOLLOWING", again.text.toString())
        again.performClick()
        // Unfollowing waits for the confirming dialog.
        TestData.clickDialog()
        assertEquals("FOLLOW", again.text.toString())
        // Unfollowing leaves empty lists rather than removing the fields.
        assertEquals(emptyList<String>(), doc("wavers", bob)["followers"])
        assertEquals(emptyList<String>(), doc("wavers", alice)["following"])
    }

    @Test
    fun profileWithNoPostsStillShowsHeader() {
        val rows = rows(profile(alice))
        assertEquals(1, rows.size)
        assertEquals("Firstalice Lastalice", text(rows[0], R.id.profileFullname))
        assertEquals("0", text(rows[0], R.id.tvPostsCount))
        // With no ratings the line starts with ".00 ".
        assertTrue(text(rows[0], R.id.profilePatternType).startsWith(".00 "))
    }

    @Test
    fun likeOnAProfilePostNotifiesOnce() {
        val post = TestData.post(bob, "bob")
        // Row 1 is bob's only post; one like gives exactly one notification and one push.
        rows(profile(bob))[1].findViewById<View>(R.id.ivLike).performClick()
        idle()

        assertEquals(listOf(alice), doc("post", post)["likes_array"])
        assertEquals(1, TestData.docs("notifications").size)
        assertEquals(1, FirebaseFunctions.getInstance().outbox.size)
    }

    @Test
    fun rateAndLikeKeepRatingsGivenSinceLoadingAndStayLocked() {
        val post = TestData.post(bob, "bob", ratings = listOf(5))
        val activity = profile(bob)
        val rv = activity.findViewById<RecyclerView>(R.id.rvPosts)
        val holder = rv.getChildViewHolder(rows(rv)[1]) as PostsViewHolder
        // A rating of 3 is added after the profile loaded, so the rate below has to keep it.
        db.collection("post").document(post).update("rates_array_integers", FieldValue.arrayUnion(3))

        holder.ivRatePost.performClick()
        TestData.tapInDialog(R.id.btnRate4)
        // The result [5, 3, 4] shows the new rating is added to the stored array, not to the copy
        // loaded with the page.
        assertEquals(listOf(5.0, 3.0, 4.0), (doc("post", post)["rates_array_integers"] as List<*>).map { (it as Number).toDouble() })
        assertFalse(holder.ivRatePost.isEnabled)
        holder.ivLikePost.performClick()
        idle()

        // Binds the holder again for postsList index 0, the only post; the like and the rate made
        // here keep both buttons locked.
        activity.postsAdapter.onBindViewHolder(holder, 0)
        assertFalse(holder.ivLikePost.isEnabled || holder.ivRatePost.isEnabled)
        assertEquals("1", holder.likeCount.text.toString())
    }

    @Test
    fun reboundProfileRowDropsTheLikedLookAndRowsCountLikes() {
        // The liked post is the older one, so it lands in row 2, below the newer post.
        val liked = TestData.post(bob, "bob", daysAgo = 1)
        val other = TestData.post(bob, "bob")
        db.collection("post").document(liked).update("likes_array", FieldValue.arrayUnion(alice))
        // alice's likes and ratings both name the liked post, which is what locks its row.
        db.collection("wavers").document(alice).update("likes", FieldValue.arrayUnion(liked), "ratings", FieldValue.arrayUnion(liked))
        val activity = profile(bob)
        val rv = activity.findViewById<RecyclerView>(R.id.rvPosts)
        val holder = rv.getChildViewHolder(rows(rv)[2]) as PostsViewHolder
        assertEquals("1", holder.likeCount.text.toString())
        assertFalse(holder.ivLikePost.isEnabled || holder.ivRatePost.isEnabled)

        // Reusing that holder for the other post must enable both buttons again and clear their
        // tint, so a recycled row does not keep the liked look.
        activity.postsAdapter.onBindViewHolder(holder, activity.postsList.indexOfFirst { it.id == other })
        assertTrue(holder.ivLikePost.isEnabled && holder.ivRatePost.isEnabled)
        assertNull(holder.ivLikePost.colorFilter)
        assertNull(holder.ivRatePost.colorFilter)
    }

    @Test
    fun followersCountOpensTheListAndARowOpensThatProfile() {
        // alice is bob's only follower, so the list shows one row.
        db.collection("wavers").document(bob).update("followers", arrayListOf(alice))
        val profile = profile(bob)
        rows(profile)[0].findViewById<View>(R.id.tvFollowersCount).performClick()
        val intent = shadowOf(profile).nextStartedActivity
        assertEquals("followers", intent.getStringExtra("type"))

        val list = TestData.open<FollowersActivity>(intent)
        val rows = rows(list.findViewById<RecyclerView>(R.id.rvFollowers))
        assertEquals(1, rows.size)
        assertEquals("alice", text(rows[0], R.id.tvFollowerUserName))
        // Tapping a follower row opens that member's profile by id.
        rows[0].performClick()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        assertEquals(alice, next.getStringExtra("profile_id"))
    }
}
