/*
 * Checks the notification flow under Robolectric. One member likes or comments on alice's post,
 * then the test signs in as alice and checks the unread tab icon, the list rows, the mark-all-read
 * menu and what tapping a row opens. setUp rebuilds the same starting data before every test:
 * alice, one post of hers, and bob. Each step that writes to the database is followed by idle() so
 * the asynchronous work has finished before anything is read back. The signed-out tests check that
 * refresh and mark-all-read leave the screen and the data as they were.
 */
package com.pridebex.foods.notifications

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.db
import com.pridebex.foods.TestData.idle
import com.pridebex.foods.comments.AddCommentActivity
import com.pridebex.foods.main.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * Holds the id TestData.member returns, which is also her document id in the "wavers"
     * collection.
     */
    private lateinit var alice: String
    private lateinit var postId: String

    @Before
    fun setUp() {
        // Reset runs first so the members and the post below make up each test's whole starting
        // data.
        TestData.reset()
        alice = TestData.member("alice")
        postId = TestData.post(alice, "alice")
        // bob is created last and, going by the "bob liked your post" assertions, is the member
        // signed in when postPage() runs.
        TestData.member("bob")
    }

    /** The signed-in member opens alice's post as the feed does. */
    private fun postPage() = TestData.open<AddCommentActivity>(Intent().putExtra("post", TestData.postOf(postId)))

    /**
     * Returns the text view of the list's first laid-out row, after asserting that the list itself
     * is shown.
     */
    private fun firstRowText(screen: Activity): TextView {
        val list = screen.findViewById<RecyclerView>(R.id.rvNotifications)
        assertEquals(View.VISIBLE, list.visibility)
        // getChildAt(0) is null when no row is laid out, so an empty list fails here with an
        // exception rather than a failed assertion.
        return list.getChildAt(0).findViewById(R.id.tvNotificationText)
    }

    @Test
    fun likeByAnotherMemberShowsInListWithUnreadMark() {
        postPage().findViewById<View>(R.id.ivLike).performClick()
        idle()
        // The like is made as bob, so the view switches to alice, who receives the notification.
        TestData.signIn("alice")
        // The flag is set by hand, so the tab's unread look depends on this field alone.
        db.collection("wavers").document(alice).update("hasNotifications", true)

        val main = TestData.main()
        // Index 3 is the notifications tab, as the icon assertion below confirms.
        val tab = main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!
        assertEquals(R.drawable.ic_notifications_unread, shadowOf(tab.icon).createdFromResId)
        // The tint must be an equal SRC_IN filter built from the notifications_unread colour, not
        // just any colour filter.
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(main, R.color.notifications_unread), PorterDuff.Mode.SRC_IN),
            tab.icon!!.colorFilter)

        tab.select()
        // Advances the main looper clock by 100 ms so that delayed work has run before the first
        // row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("bob liked your post", firstRowText(main).text.toString())
    }

    @Test
    fun markAllReadFromTheFeedMenu() {
        TestData.signIn("alice")
        db.collection("wavers").document(alice).update("hasNotifications", true)
        val main = TestData.main()

        shadowOf(main).clickMenuItem(R.id.menu_notifications)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(NotificationsActivity::class.java.name, intent.component!!.className)
        // Opens the very intent the menu started, so the screen gets whatever extras the feed
        // passed it.
        val screen = TestData.open<NotificationsActivity>(intent)
        // alice has no notification documents in this test, so the empty label shows even though
        // her flag is true.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvNotificationsEmpty).visibility)

        shadowOf(screen).clickMenuItem(R.id.menu_mark_all_read)
        idle()
        // Marking all as read clears the flag on alice's own document.
        assertEquals(false, TestData.doc("wavers", alice)["hasNotifications"])
        assertEquals("All notifications marked as read", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openingACommentNotificationOpensItsPost() {
        val page = postPage()
        page.findViewById<EditText>(R.id.etComment).setText("Yum")
        page.findViewById<View>(R.id.btnPostComment).performClick()
        idle()
        TestData.signIn("alice")
        // Putting the post in App.likes makes the opened row pass hasLikedPost = true.
        App.likes.add(postId)
        val screen = TestData.open<NotificationsActivity>()

        val row = firstRowText(screen)
        assertEquals("bob commented: Yum", row.text.toString())
        (row.parent.parent as View).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(AddCommentActivity::class.java.name, intent.component!!.className)
        assertEquals(postId, intent.getStringExtra("post_id"))
        assertTrue(intent.getBooleanExtra("hasLikedPost", false))
        // The default is true, so this passes only if the extra is present and set to false.
        assertFalse(intent.getBooleanExtra("hasRatedPost", true))
        // TestData.post captions each post "caption <id>", so this shows that the right post
        // loaded.
        assertEquals("caption $postId", TestData.open<AddCommentActivity>(intent).findViewById<TextView>(R.id.tvCaption).text.toString())
    }

    @Test
    fun signedOutRefreshStopsTheSpinner() {
        FirebaseAuth.getInstance().signOut()
        // With nobody signed in, the activity is built directly and set up through its full
        // lifecycle.
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup()
        val layout = screen.get().findViewById<SwipeRefreshLayout>(R.id.notificationsLayout)

        layout.isRefreshing = true
        // Running onResume again triggers a reload; with no user, that reload must still clear the
        // spinner and show the empty label.
        screen.pause().resume()
        assertFalse(layout.isRefreshing)
        assertEquals(View.VISIBLE, screen.get().findViewById<View>(R.id.tvNotificationsEmpty).visibility)
    }

    @Test
    fun signedOutMarkAllReadChangesNothing() {
        FirebaseAuth.getInstance().signOut()
        val screen = TestData.open<NotificationsActivity>()

        shadowOf(screen).clickMenuItem(R.id.menu_mark_all_read)
        idle()
        // A null latest toast means no toast was shown at all.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // The screen stays open.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun notificationMissingItsSenderIsLeftOutOfTheList() {
        postPage().findViewById<View>(R.id.ivLike).performClick()
        idle()
        // single() also asserts that exactly one notification exists before it is copied.
        val like = TestData.docs("notifications").single()
        // The copy carries only these listed fields of the real like, so any other field the like
        // has is missing from "broken".
        db.collection("notifications").document("broken").set(listOf("postId", "message", "type", "senderName",
            "receiverToken", "postMediaUrl", "notificationDate", "receiverId").associateWith { like[it] })
        idle()
        TestData.signIn("alice")

        val screen = TestData.open<NotificationsActivity>()
        // Only the complete notification becomes a row; the incomplete copy is dropped rather than
        // shown.
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.rvNotifications).adapter!!.itemCount)
        assertEquals("bob liked your post", firstRowText(screen).text.toString())
    }
}
