/*
 * Robolectric tests of the grid in SwimActivity, which mixes posts from the "post" collection with
 * entries from the "explore" collection. setUp resets TestData and seeds one video entry and one
 * link entry before each test. openGrid opens the screen, lays out its RecyclerView so that rows
 * exist, and returns the list the fragment built. One test checks which documents become items and
 * what they carry. The other clicks every row and checks the intent that row starts.
 */
package com.pridebex.foods.swim

import android.content.Intent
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExploreTest {

    @Before
    fun setUp() {
        TestData.reset()
        // The video entry's link is empty, yet the click test expects its id, "vid", to reach the
        // player as the video id.
        TestData.db.collection("explore").add(hashMapOf("id" to "vid", "imageurl" to "file:///explore/vid.jpg", "link" to "", "type" to "video"))
        TestData.db.collection("explore").add(hashMapOf("id" to "site", "imageurl" to "file:///explore/site.jpg",
            "link" to "https://example.com/b", "type" to "link"))
        // Runs pending work so that the seeded writes are in place before any test opens the grid.
        TestData.idle()
    }

    /** Opens the grid as the tools menu's "Indulge" row does; returns it with its items. */
    private fun openGrid(): Triple<SwimActivity, RecyclerView, List<Swim>> {
        val activity = TestData.open<SwimActivity>()
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerview_video_category)
        // Layout is needed before findViewHolderForAdapterPosition can return rows to read or
        // click.
        TestData.layOut(rv)
        // The activity's first fragment is taken to be the SwimFragment that owns the item list.
        return Triple(activity, rv, (activity.supportFragmentManager.fragments.first() as SwimFragment).videoCategoryList)
    }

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

        val (_, rv, items) = openGrid()

        assertEquals(setOf(photo, "bare", "vid", "site"), items.map { it.id }.toSet())
        assertEquals(4, rv.adapter!!.itemCount)
        assertEquals(listOf("link", "post", "post", "video"), items.map { it.type }.sorted())
        // The bare post names ana as its owner yet is expected to carry "", so the photo checked
        // on the next line cannot come from a lookup by profileId alone.
        assertEquals("", items.first { it.id == "bare" }.post!!.profileImageUrl)
        assertEquals("file:///photos/ana.jpg", items.first { it.id == photo }.post!!.profileImageUrl)
    }

    @Test
    fun eachItemTypeOpensItsTarget() {
        val uid = TestData.member("ben")
        val photo = TestData.post(uid, "ben")
        // Marking the post as liked is what makes the comment screen receive hasLikedPost as true.
        App.likes.add(photo)

        val (activity, rv, items) = openGrid()

        // Only the photo post and the two seeded explore entries are listed.
        assertEquals(3, items.size)
        for ((i, item) in items.withIndex()) {
            rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            // Each click starts one activity, read back here in row order.
            val next = shadowOf(activity).nextStartedActivity
            when (item.type) {
                "post" -> {
                    assertEquals(AddCommentActivity::class.java.name, next.component!!.className)
                    assertEquals(photo, (next.getSerializableExtra("post") as Post).id)
                    assertTrue(next.getBooleanExtra("hasLikedPost", false))
                    // The default of true makes this check prove that the flag is sent as false,
                    // not merely left out.
                    assertFalse(next.getBooleanExtra("hasRatedPost", true))
                }
                "video" -> {
                    assertEquals(YouTubePlayerActivity::class.java.name, next.component!!.className)
                    assertEquals("vid", next.getStringExtra("video_id"))
                }
                else -> assertEquals(listOf(Intent.ACTION_VIEW, "https://example.com/b"), listOf(next.action, next.dataString))
            }
        }
    }
}
