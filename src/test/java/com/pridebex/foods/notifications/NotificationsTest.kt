package com.pridebex.foods.notifications

import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.db
import com.pridebex.foods.TestData.idle
import com.pridebex.foods.comments.AddCommentActivity
import com.pridebex.foods.main.App
import com.pridebex.foods.main.MainActivity
import com.pridebex.foods.model.Post
import com.pridebex.foods.profile.PostsAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private lateinit var alice: String
    private lateinit var bob: String
    private lateinit var postId: String

    @Before
    fun setUp() {
        App.likes.clear()
        App.ratings.clear()
        alice = TestData.member("alice")
        postId = TestData.post(alice, "alice")
        bob = TestData.member("bob")
    }

    private fun signInAlice() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("alice@example.com", "secret123")
        idle()
    }

    private fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return main
    }

    private fun hasNotifications(): Any? {
        val task = db.collection("wavers").document(alice).get()
        idle()
        return task.result.get("hasNotifications")
    }

    private fun firstRowText(screen: Activity): TextView {
        val list = screen.findViewById<RecyclerView>(R.id.rvNotifications)
        assertEquals(View.VISIBLE, list.visibility)
        return list.getChildAt(0).findViewById(R.id.tvNotificationText)
    }

    @Test
    fun likeByAnotherMemberShowsInListWithUnreadMark() {
        // bob likes alice's post in the feed
        val post = Post().apply {
            id = postId; profile = alice; imageUrl = "file:///media/$postId.jpg"; receiverToken = "token-alice"
        }
        PostsAdapter(arrayListOf(post), ArrayList(), ArrayList(), RuntimeEnvironment.getApplication()).sendNotification(post)
        idle()
        signInAlice()
        // the unread flag on alice's member document
        db.collection("wavers").document(alice).update("hasNotifications", true)
        idle()

        val main = startMain()
        val tab = main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!
        assertEquals(R.drawable.ic_notifications_unread, shadowOf(tab.icon).createdFromResId)
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(main, R.color.notifications_unread), PorterDuff.Mode.SRC_IN),
            tab.icon!!.colorFilter)

        tab.select()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("bob liked your post", firstRowText(main).text.toString())
    }

    @Test
    fun markAllReadFromTheFeedMenu() {
        signInAlice()
        db.collection("wavers").document(alice).update("hasNotifications", true)
        idle()
        val main = startMain()

        shadowOf(main).clickMenuItem(R.id.menu_notifications)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(NotificationsActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java, intent).setup().get()
        idle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvNotificationsEmpty).visibility)

        shadowOf(screen).clickMenuItem(R.id.menu_mark_all_read)
        idle()
        assertEquals(false, hasNotifications())
        assertEquals("All notifications marked as read", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openingACommentNotificationOpensItsPost() {
        App.likes.add(postId)
        // stored as the comment screen stores it when bob comments on alice's post
        db.collection("notifications").add(hashMapOf(
            "postId" to postId, "senderId" to bob, "receiverId" to alice, "senderName" to "bob", "message" to "Yum",
            "profileImageUrl" to "file:///photos/bob.jpg", "type" to "comment",
            "notificationDate" to FieldValue.serverTimestamp(), "receiverToken" to "token-alice",
            "postMediaUrl" to "file:///media/$postId.jpg"))
        idle()
        signInAlice()
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        idle()

        val row = firstRowText(screen)
        assertEquals("bob commented: Yum", row.text.toString())
        (row.parent.parent as View).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(AddCommentActivity::class.java.name, intent.component!!.className)
        assertEquals(postId, intent.getStringExtra("post_id"))
        assertTrue(intent.getBooleanExtra("hasLikedPost", false))
        assertFalse(intent.getBooleanExtra("hasRatedPost", true))

        val page = Robolectric.buildActivity(AddCommentActivity::class.java, intent).setup().get()
        idle()
        assertEquals("caption $postId", page.findViewById<TextView>(R.id.tvCaption).text.toString())
    }

    @Test
    fun signedOutPullToRefreshStopsTheSpinner() {
        FirebaseAuth.getInstance().signOut()
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        idle()
        val layout = screen.findViewById<SwipeRefreshLayout>(R.id.notificationsLayout)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener

        layout.isRefreshing = true
        listener.onRefresh()
        assertFalse(layout.isRefreshing)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvNotificationsEmpty).visibility)
    }
}
