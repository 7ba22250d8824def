package com.pridebex.foods.swim

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.comments.AddCommentActivity
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Post
import com.pridebex.foods.providers.youtube.player.YouTubePlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExploreTest {

    @Before
    fun reset() {
        App.likes.clear()
        App.ratings.clear()
    }

    private fun explore(id: String, type: String, link: String = "") {
        TestData.db.collection("explore").add(hashMapOf<String, Any>(
            "id" to id, "imageurl" to "file:///explore/$id.jpg", "link" to link, "type" to type))
        TestData.idle()
    }

    /** Opens the grid as the tools menu's "Indulge" row does and lays it out. */
    private fun openGrid(): Pair<SwimActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(SwimActivity::class.java, Intent()).setup().get()
        TestData.idle()
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerview_video_category)
        rv.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 900, 4000)
        return activity to rv
    }

    private fun items(activity: SwimActivity) =
        (activity.supportFragmentManager.fragments.first() as SwimFragment).videoCategoryList

    @Test
    fun gridListsPhotoPostsAndExploreEntries() {
        val uid = TestData.member("ana")
        val photo = TestData.post(uid, "ana")
        TestData.post(uid, "ana", type = "video")
        // A post without a profile photo, and one whose image is a bundled asset.
        for ((id, image) in listOf("bare" to "file:///media/bare.jpg", "asset" to "file:///asset/a.jpg")) {
            TestData.db.collection("post").document(id).set(hashMapOf<String, Any>(
                "profileId" to uid, "imageUrl" to image, "caption" to "c", "postDate" to Timestamp(java.util.Date())))
        }
        explore("vid1", "video")
        explore("site1", "link", "https://example.com/a")

        val (activity, rv) = openGrid()

        val items = items(activity)
        assertEquals(setOf(photo, "bare", "vid1", "site1"), items.map { it.id }.toSet())
        assertEquals(4, rv.adapter!!.itemCount)
        assertEquals(listOf("link", "post", "post", "video"), items.map { it.type }.sorted())
        assertEquals("", items.first { it.id == "bare" }.post!!.profileImageUrl)
        assertEquals("file:///photos/ana.jpg", items.first { it.id == photo }.post!!.profileImageUrl)
    }

    @Test
    fun eachItemTypeOpensItsTarget() {
        val uid = TestData.member("ben")
        val photo = TestData.post(uid, "ben")
        App.likes.add(photo)
        explore("vid2", "video")
        explore("site2", "link", "https://example.com/b")

        val (activity, rv) = openGrid()

        val items = items(activity)
        assertEquals(3, items.size)
        for ((i, item) in items.withIndex()) {
            rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            val next = shadowOf(activity).nextStartedActivity
            when (item.type) {
                "post" -> {
                    assertEquals(AddCommentActivity::class.java.name, next.component!!.className)
                    assertEquals(photo, (next.getSerializableExtra("post") as Post).id)
                    assertTrue(next.getBooleanExtra("hasLikedPost", false))
                    assertFalse(next.getBooleanExtra("hasRatedPost", true))
                }
                "video" -> {
                    assertEquals(YouTubePlayerActivity::class.java.name, next.component!!.className)
                    assertEquals("vid2", next.getStringExtra("video_id"))
                }
                else -> {
                    assertEquals(Intent.ACTION_VIEW, next.action)
                    assertEquals("https://example.com/b", next.dataString)
                }
            }
        }
    }
}
