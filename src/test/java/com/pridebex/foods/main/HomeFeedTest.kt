/*
 * Robolectric tests of the home feed in MainActivity on a 360 by 800 dp screen, seeded through
 * TestData with ana as a poster who is not signed in and, in most tests, a "me" member created
 * with the default sign-in. In the all-posts feed, rvPosts shows a nested top-wavers RecyclerView
 * at adapter position 0, so the post at postsList index i sits at position i + 1. The following
 * filter has no such header. row() scrolls a post's position to the top and settles so its
 * PostsViewHolder is bound. Tests act through row views and dialogs, then check documents,
 * notifications, the FirebaseFunctions outbox, started intents and video players.
 */
package com.pridebex.foods.main

import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FieldValue
import com.google.firebase.functions.FirebaseFunctions
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.clickDialog
import com.pridebex.foods.TestData.db
import com.pridebex.foods.TestData.doc
import com.pridebex.foods.TestData.tapInDialog
import com.pridebex.foods.battle.CreateBattleActivity
import com.pridebex.foods.comments.AddCommentActivity
import com.pridebex.foods.model.Post
import com.pridebex.foods.onboarding.OnboardingActivity
import com.pridebex.foods.profile.PostsViewHolder
import com.pridebex.foods.profile.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class HomeFeedTest {
    private lateinit var ana: String

    @Before
    fun setUp() {
        TestData.reset()
        ana = TestData.member("ana", signedIn = false)
    }

    /**
     * Advances the main looper by 500 ms so scrolls and posted work finish.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * single() fails the test unless exactly one HomeFragment is attached.
     */
    private fun home(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()

    /** The row of [postId] under the top-wavers header, scrolled to the top. */
    private fun row(home: HomeFragment, postId: String): PostsViewHolder {
        // The + 1 skips the top-wavers header; a post at index 2 is scrolled to adapter position
        // 3.
        val position = home.postsList.indexOfFirst { it.id == postId } + 1
        home.layoutManager.scrollToPositionWithOffset(position, 0)
        settle()
        return home.rvPosts.findViewHolderForAdapterPosition(position) as PostsViewHolder
    }

    @Test
    fun feedShowsNewestFirstUnderTopWaversRowThatOpensItsPost() {
        TestData.member("me")
        // daysAgo 0 to 3 give the expected newest-first order twoRatings, video, low, top. Only
        // top, three ratings of 4, is expected in the top-wavers row. The others have two ratings,
        // are a video, or average (5 + 5 + 1) / 3 ≈ 3.67.
        val top = TestData.post(ana, "ana", daysAgo = 3, ratings = listOf(4, 4, 4))
        val twoRatings = TestData.post(ana, "ana", daysAgo = 0, ratings = listOf(5, 5))
        val video = TestData.post(ana, "ana", daysAgo = 1, type = "video", ratings = listOf(5, 5, 5))
        val low = TestData.post(ana, "ana", daysAgo = 2, ratings = listOf(5, 5, 1))
        val main = TestData.main()
        val home = home(main)

        assertEquals(listOf(twoRatings, video, low, top), home.postsList.map { it.id })
        assertEquals(listOf(top), home.topWaversList.map { it.id })
        // Four posts plus the header row give 5 items.
        assertEquals(5, home.rvPosts.adapter!!.itemCount)

        // The header item is itself a RecyclerView; tapping its first item must start
        // AddCommentActivity with the whole Post under "post".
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
        // me follows ana, so the following filter drops bob's post; that list has no header,
        // leaving one item.
        db.collection("wavers").document(me).update("following", FieldValue.arrayUnion(ana))
        val anas = TestData.post(ana, "ana", daysAgo = 1)
        TestData.post(bob, "bob")
        val main = TestData.main()
        val home = home(main)
        assertEquals(2, home.postsList.size)

        shadowOf(main).clickMenuItem(R.id.menu_filter)
        tapInDialog(R.id.btnFilterFollowingPosts)

        assertEquals(listOf(anas), home.postsList.map { it.id })
        assertEquals(1, home.rvPosts.adapter!!.itemCount)
    }

    @Test
    fun likeAndRatingAreStoredAndNotifiedOnceEach() {
        val me = TestData.member("me")
        val postId = TestData.post(ana, "ana", ratings = listOf(5))
        val home = home(TestData.main())

        // row() is called again after each action so the click reaches the holder currently bound
        // at that position.
        row(home, postId).ivLikePost.performClick()
        settle()
        row(home, postId).ivRatePost.performClick()
        tapInDialog(R.id.btnRate4)

        assertEquals(listOf(postId), doc("wavers", me)["likes"])
        assertEquals(listOf(postId), doc("wavers", me)["ratings"])
        val post = doc("post", postId)
        assertEquals(listOf(me), post["likes_array"])
        assertEquals(listOf(me), post["rates_array"])
        // Numbers are compared as Double so the check does not depend on whether they come back as
        // Long or Double.
        assertEquals(listOf(5.0, 4.0), (post["rates_array_integers"] as List<*>).map { (it as Number).toDouble() })
        assertTrue(App.ratings.contains(postId))
        val notes = TestData.docs("notifications").sortedBy { it.getString("type") }
        assertEquals(listOf("like", "rate"), notes.map { it["type"] })
        assertEquals(listOf(ana, ana), notes.map { it["receiverId"] })
        // In the feed, a rating of 4 is written as "4.0/5" rather than as star characters.
        assertEquals("4.0/5", notes[1]["message"])
        // Each outbox entry is checked for its postid, the poster's token and a title naming the
        // acting member.
        assertEquals(listOf(listOf(postId, "token-ana", "me liked your post"), listOf(postId, "token-ana", "me rated your plate")),
            FirebaseFunctions.getInstance().getOutbox().map { listOf(it["postid"], it["token"], it["title"]) })
    }

    @Test
    fun ratingKeepsRatingsGivenSinceTheFeedLoadedAndLikeAndRatingStayAfterRebind() {
        TestData.member("me")
        val postId = TestData.post(ana, "ana", ratings = listOf(5))
        val home = home(TestData.main())
        // The score 3 is written after the feed loaded; the rating must keep it, giving 5, 3, 4.
        db.collection("post").document(postId).update("rates_array_integers", FieldValue.arrayUnion(3))

        row(home, postId).ivLikePost.performClick()
        settle()
        row(home, postId).ivRatePost.performClick()
        tapInDialog(R.id.btnRate4)
        assertEquals(listOf(5.0, 3.0, 4.0), (doc("post", postId)["rates_array_integers"] as List<*>).map { (it as Number).toDouble() })

        val holder = row(home, postId)
        // postsAdapter is indexed by postsList position, without the header offset row() adds.
        // Rebinding must still show the like and rating from this session as locked, with one
        // like.
        home.postsAdapter.onBindViewHolder(holder, home.postsList.indexOfFirst { it.id == postId })
        assertFalse(holder.ivLikePost.isEnabled || holder.ivRatePost.isEnabled)
        assertEquals("1", holder.likeCount.text.toString())
    }

    @Test
    fun reboundRowReleasesTheLastPlayerAndDropsTheNoRatingsGrey() {
        TestData.member("me")
        val rated = TestData.post(ana, "ana", daysAgo = 1, ratings = listOf(4))
        val video = TestData.post(ana, "ana", type = "video")
        val main = TestData.main()
        val home = home(main)
        // The video is newest and binds first; its player is kept so the test can check that
        // rebinding releases it.
        val holder = row(home, video)
        val old = holder.player

        // Binding the video row's holder to a rated post must drop the grey used for posts without
        // ratings and stop the old player's thread within 5 seconds.
        home.postsAdapter.onBindViewHolder(holder, home.postsList.indexOfFirst { it.id == rated })
        assertNotEquals(ContextCompat.getColor(main, R.color.grey), holder.tvRatings.currentTextColor)
        old.playbackLooper.thread.join(5000)
        assertFalse(old.playbackLooper.thread.isAlive)
    }

    @Test
    fun guestLikeAsksForAnAccountAndStoresNothing() {
        val postId = TestData.post(ana, "ana")
        val main = TestData.main()

        row(home(main), postId).ivLikePost.performClick()
        settle()
        assertEquals("Log in or sign up to like posts and interact with other members", TestData.dialogText())
        // Confirming the dialog starts onboarding; the post keeps no likes_array and no
        // notification is written.
        clickDialog()

        assertEquals(OnboardingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(doc("post", postId)["likes_array"])
        assertTrue(TestData.docs("notifications").isEmpty())
    }

    @Test
    fun rowTapsOpenThePostWithItsFlagsAndTheProfile() {
        val me = TestData.member("me")
        val postId = TestData.post(ana, "ana")
        // The like is stored before the feed loads. getBooleanExtra("hasRatedPost", true)
        // returning false shows that the extra is set to false explicitly.
        db.collection("wavers").document(me).update("likes", FieldValue.arrayUnion(postId))
        val main = TestData.main()

        val row = row(home(main), postId)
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
        val main = TestData.main()
        val home = home(main)

        row(home, postId).ivMoreOptions.performClick()
        // The battle intent must name ana as RECEIVER_ID and "ana" as RECEIVER_NAME.
        tapInDialog(R.id.btnBattle)
        val battle = shadowOf(main).nextStartedActivity
        assertEquals(CreateBattleActivity::class.java.name, battle.component!!.className)
        assertEquals(listOf(ana, "ana"), listOf(battle.getStringExtra("RECEIVER_ID"), battle.getStringExtra("RECEIVER_NAME")))

        row(home, postId).ivMoreOptions.performClick()
        tapInDialog(R.id.btnBlockUser)
        // Blocking takes two confirmations; afterwards every post by ana is gone and only the
        // header row remains.
        clickDialog()
        clickDialog()

        assertEquals(listOf(ana), doc("wavers", me)["blocked"])
        assertTrue(home.postsList.isEmpty())
        assertEquals(1, home.rvPosts.adapter!!.itemCount)
    }

    @Test
    fun blockedAuthorStaysOutOfTheFeedWhenItLoadsAgain() {
        TestData.member("me")
        val first = TestData.post(ana, "ana", daysAgo = 1)
        TestData.post(ana, "ana", daysAgo = 2)

        // A second MainActivity loads the feed again; ana's untapped second post must also stay
        // out.
        row(home(TestData.main()), first).ivMoreOptions.performClick()
        tapInDialog(R.id.btnBlockUser)
        clickDialog()
        clickDialog()

        val again = home(TestData.main())
        assertTrue(again.postsList.isEmpty())
        assertEquals(1, again.rvPosts.adapter!!.itemCount)
    }

    @Test
    fun topWaverTappedWhileTheFeedReloadsOpensItsPost() {
        TestData.member("me")
        val top = TestData.post(ana, "ana", daysAgo = 1, ratings = listOf(4, 4, 4))
        TestData.post(ana, "ana")
        val main = TestData.main()
        val home = home(main)

        shadowOf(main).clickMenuItem(R.id.menu_filter)
        // Choosing All posts reloads the feed; the header is tapped before settling and must still
        // open top.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnFilterAllPosts).performClick()
        val header = home.rvPosts.findViewHolderForAdapterPosition(0)!!.itemView as RecyclerView
        header.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        assertEquals(top, (shadowOf(main).nextStartedActivity.getSerializableExtra("post") as Post).id)
        settle()
        // After the reload, two posts plus the header give 3 items.
        assertEquals(3, home.rvPosts.adapter!!.itemCount)
    }

    @Test
    fun startUpScoresAMemberWithoutRatingsZero() {
        val me = TestData.member("me")
        // me's own post has no ratings, so start-up must store an averageRating of 0.0 for me.
        TestData.post(me, "me")
        TestData.main()

        assertEquals(0.0, doc("wavers", me)["averageRating"])
    }

    @Test
    fun deletingOwnPostRemovesItFromTheFeed() {
        val me = TestData.member("me")
        val anas = TestData.post(ana, "ana", daysAgo = 1)
        val mine = TestData.post(me, "me")
        val home = home(TestData.main())
        // The options icon is hidden on another member's post; on me's own post, confirming it
        // deletes the document and drops the post from postsList.
        assertEquals(View.GONE, row(home, anas).ivPostOptions.visibility)

        row(home, mine).ivPostOptions.performClick()
        clickDialog()

        assertFalse(doc("post", mine).exists())
        assertEquals(listOf(anas), home.postsList.map { it.id })
    }

    @Test
    fun reboundRowDropsTheLastPostsDeleteIconAndLikedLookAndCountsLikes() {
        val me = TestData.member("me")
        val anas = TestData.post(ana, "ana", daysAgo = 1)
        val mine = TestData.post(me, "me")
        // Two likes make the expected count "2", and me's likes and ratings lists make the post
        // locked for me.
        db.collection("post").document(anas).update("likes_array", FieldValue.arrayUnion(me, ana))
        db.collection("wavers").document(me).update("likes", FieldValue.arrayUnion(anas), "ratings", FieldValue.arrayUnion(anas))
        val home = home(TestData.main())
        val holder = row(home, mine)
        assertEquals(View.VISIBLE, holder.ivPostOptions.visibility)

        // The holder first shows me's post with its options icon; rebinding it to ana's post must
        // hide the icon and remove its click listener.
        home.postsAdapter.onBindViewHolder(holder, home.postsList.indexOfFirst { it.id == anas })
        assertEquals(View.GONE, holder.ivPostOptions.visibility)
        assertFalse(holder.ivPostOptions.hasOnClickListeners())
        assertEquals("2", holder.likeCount.text.toString())
        assertFalse(holder.ivLikePost.isEnabled || holder.ivRatePost.isEnabled)

        // Binding back to me's post must re-enable both buttons and clear their colour filters, so
        // no look carries over from the last binding.
        home.postsAdapter.onBindViewHolder(holder, home.postsList.indexOfFirst { it.id == mine })
        assertTrue(holder.ivLikePost.isEnabled && holder.ivRatePost.isEnabled)
        assertNull(holder.ivLikePost.colorFilter)
        assertNull(holder.ivRatePost.colorFilter)
    }

    @Test
    fun scrollingStopsOnAVideoRowPlaysThatRowAndMuteToggles() {
        TestData.member("me")
        TestData.post(ana, "ana", daysAgo = 0)
        TestData.post(ana, "ana", daysAgo = 1, type = "video")
        TestData.post(ana, "ana", daysAgo = 2)
        val home = home(TestData.main())

        // Position 0 is the header, 1 the newest photo, 2 the video and 3 the oldest photo. After
        // a 3-second scroll, the video row is first fully visible and only its player plays.
        home.rvPosts.smoothScrollToPosition(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        assertEquals(2, home.layoutManager.findFirstCompletelyVisibleItemPosition())
        val photo = home.rvPosts.findViewHolderForAdapterPosition(1) as PostsViewHolder
        val video = home.rvPosts.findViewHolderForAdapterPosition(2) as PostsViewHolder
        assertTrue(video.player.playWhenReady)
        assertFalse(photo.player.playWhenReady)

        video.ivMute.performClick()
        // Mute sets the playing row's volume to 0.
        assertEquals(0f, video.player.volume)
    }

    @Test
    fun scrollingBackToTheFirstPostPlaysItsVideo() {
        TestData.member("me")
        TestData.post(ana, "ana", daysAgo = 0, type = "video")
        TestData.post(ana, "ana", daysAgo = 1)
        TestData.post(ana, "ana", daysAgo = 2)
        val home = home(TestData.main())

        // The newest post, a video at position 1, is scrolled out to position 3 and back, and must
        // play again.
        home.layoutManager.scrollToPositionWithOffset(3, 0)
        settle()
        home.rvPosts.smoothScrollToPosition(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        assertEquals(1, home.layoutManager.findFirstCompletelyVisibleItemPosition())
        assertTrue((home.rvPosts.findViewHolderForAdapterPosition(1) as PostsViewHolder).player.playWhenReady)
    }

    @Test
    fun followingListWithNoHeaderPlaysTheVideoRowItStopsOn() {
        val me = TestData.member("me")
        db.collection("wavers").document(me).update("following", FieldValue.arrayUnion(ana))
        TestData.post(ana, "ana", daysAgo = 0)
        val video = TestData.post(ana, "ana", daysAgo = 1, type = "video")
        TestData.post(ana, "ana", daysAgo = 2)
        // Under the following filter there is no header, so the video is at position 1; me's like
        // gives it the count "1".
        db.collection("post").document(video).update("likes_array", FieldValue.arrayUnion(me))
        val main = TestData.main()
        val home = home(main)
        shadowOf(main).clickMenuItem(R.id.menu_filter)
        tapInDialog(R.id.btnFilterFollowingPosts)

        home.rvPosts.smoothScrollToPosition(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        assertEquals(1, home.layoutManager.findFirstCompletelyVisibleItemPosition())
        val row = home.rvPosts.findViewHolderForAdapterPosition(1) as PostsViewHolder
        assertTrue(row.player.playWhenReady)
        assertEquals("1", row.likeCount.text.toString())
    }
}
