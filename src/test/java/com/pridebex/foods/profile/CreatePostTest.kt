/*
 * Tests the new-post tab (index 2) of MainActivity. It covers gallery picks, cropping through
 * CropImageActivity, camera capture behind permission prompts, the video preview's lifecycle, a
 * failed upload and a missing caption. Helpers drive CreatePostFragment through its toolbar menu
 * items and answer each activity it starts for a result with receiveResult, idling after every
 * step. The crop helper runs the real crop activity on the fragment's intent, then swaps the
 * returned file uri for a registered content uri that the fragment can read. Outcomes are checked
 * in "post" documents, in the fragment's views and in which tab ends up selected.
 */
package com.pridebex.foods.profile

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.main.HomeFragment
import com.pridebex.foods.main.MainActivity
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreatePostTest {

    private fun openNewPostTab(): MainActivity {
        val activity = TestData.main()
        // Selecting tab 2 attaches CreatePostFragment; idle() lets that finish before the caller
        // looks for it.
        tab(activity).getTabAt(2)!!.select()
        TestData.idle()
        return activity
    }

    private fun tab(activity: MainActivity) = activity.findViewById<TabLayout>(R.id.tabLayout)

    /** Taps an item of the options menu that the fragment put on the toolbar. */
    private fun tap(activity: MainActivity, id: Int) {
        // Runs the menu item's handler as a tap would, then idles so started uploads and writes
        // complete.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        TestData.idle()
    }

    /**
     * single() fails if no CreatePostFragment is attached, or if several are.
     */
    private fun fragment(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<CreatePostFragment>().single()

    private fun imageBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        // Encodes a blank 8×8 bitmap as PNG so the bytes are a real, decodable image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** Answers the next activity started for a result, as Robolectric delivers results. */
    private fun answer(activity: MainActivity, resultCode: Int, data: Intent?): Intent {
        // Takes the pending request off the queue, replies to it, and returns its intent so
        // callers can check what was started.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(started, resultCode, data)
        TestData.idle()
        return started
    }

    private fun galleryPick(activity: MainActivity, uri: Uri, bytes: ByteArray) {
        // Makes the picked uri readable through the content resolver before the picker's answer
        // arrives.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        tap(activity, R.id.menu_gallery)
        assertEquals(Intent.ACTION_PICK, answer(activity, Activity.RESULT_OK, Intent().setData(uri)).action)
    }

    /** Runs the crop screen the fragment started and hands its result back. */
    private fun crop(activity: MainActivity) {
        // Only peeks here, leaving the request queued for answer() below to consume.
        val intent = shadowOf(activity).peekNextStartedActivityForResult().intent
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, intent).create().get()
        // Robolectric's default graphics decode no image file: hand the cropped file back as content.
        val result = shadowOf(crop).resultIntent
        // The test expects the crop result to hold exactly one extra, the output uri, and reuses
        // that key to put the replacement back.
        val key = result.extras!!.keySet().single()
        val file = File(result.getParcelableExtra<Uri>(key)!!.path!!)
        val content = Uri.parse("content://cropped/" + file.name)
        // The supplier opens a fresh stream on every read of the cropped file.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(content) { file.inputStream() }
        // The crop activity's own result code is passed through unchanged.
        answer(activity, shadowOf(crop).resultCode, result.putExtra(key, content))
    }

    private fun submit(activity: MainActivity, caption: String) {
        fragment(activity).etCaption.setText(caption)
        tap(activity, R.id.menu_post)
    }

    @Test
    fun galleryPhotoIsCroppedUploadedAndPostedThenHomeShowsIt() {
        val uid = TestData.member("ann")
        val activity = openNewPostTab()

        galleryPick(activity, Uri.parse("content://media/external/images/media/42"), imageBytes())
        crop(activity)
        // The cropped uri is read before posting because its last path segment names the uploaded
        // file.
        val cropped = fragment(activity).theUri
        submit(activity, "Tacos tonight")

        val post = TestData.docs("post").single()
        // likes is compared as 0L because Firestore returns integers as Long.
        assertEquals(listOf(uid, "photo", "Tacos tonight", "ann", "Firstann", "file:///photos/ann.jpg", 0L),
            listOf("profileId", "type", "caption", "userName", "firstName", "profileImageUrl", "likes").map { post[it] })
        assertTrue(post.getString("receiverToken")!!.isNotEmpty())
        assertTrue(post.get("postDate") is Timestamp)
        assertTrue(post.getString("imageUrl")!!.endsWith("/postPhoto/${cropped.lastPathSegment}.jpg"))
        // A successful post switches back to the home tab, whose list shows the new post first.
        assertEquals(0, tab(activity).selectedTabPosition)
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        assertEquals(post.id, home.postsList.first().id)
    }

    @Test
    fun galleryVideoIsUploadedAsVideoPost() {
        val ben = TestData.member("ben")
        val activity = openNewPostTab()
        val video = Uri.parse("content://media/external/video/media/7")
        // These exact bytes are read back from storage at the end of the test.
        val bytes = byteArrayOf(0, 0, 0, 24, 'f'.code.toByte())

        galleryPick(activity, video, bytes)
        assertEquals(View.VISIBLE, fragment(activity).vvSelectedVideo.visibility)
        submit(activity, "Smoothie")

        val post = TestData.docs("post").single()
        assertEquals("video", post.getString("type"))
        // The stored video's name joins the member id and the media-store id 7.
        assertTrue(post.getString("imageUrl")!!.endsWith("/postVideo/${ben}_7.mp4"))
        assertEquals(0, tab(activity).selectedTabPosition)

        // Another member's video with the same media-store id leaves ben's stored video as it was.
        TestData.member("bea")
        tab(activity).getTabAt(2)!!.select()
        TestData.idle()
        galleryPick(activity, video, byteArrayOf(1, 2, 3))
        submit(activity, "Soup")
        assertEquals(2, TestData.docs("post").size)
        // imageUrl is a file uri here, so its path reads ben's stored video straight from disk.
        assertArrayEquals(bytes, File(Uri.parse(post.getString("imageUrl")).path!!).readBytes())
    }

    @Test
    fun videoPreviewIsReleasedWhenReplacedAndPausedWhileAway() {
        TestData.member("gil")
        val activity = openNewPostTab()
        // Each video player runs one thread with this name, so counting them tracks which players
        // are alive.
        fun playbackThreads() = Thread.getAllStackTraces().keys.filter { it.name == "ExoPlayer:Playback" }.toSet()
        val before = playbackThreads()
        galleryPick(activity, Uri.parse("content://media/external/video/media/1"), byteArrayOf(0))
        // The first pick adds exactly one playback thread.
        val first = (playbackThreads() - before).single()
        galleryPick(activity, Uri.parse("content://media/external/video/media/2"), byteArrayOf(0))
        // Waits up to 5 s; the thread ending shows that picking a second video released the first
        // player.
        first.join(5000)
        assertFalse(first.isAlive)

        val player = fragment(activity).player
        tab(activity).getTabAt(0)!!.select()
        TestData.idle()
        // Leaving the tab pauses the preview, and coming back resumes it.
        assertFalse(player.playWhenReady)
        tab(activity).getTabAt(2)!!.select()
        TestData.idle()
        assertTrue(player.playWhenReady)
    }

    @Test
    fun failedUploadStopsTheLoaderAndSaysSo() {
        TestData.member("hal")
        val activity = openNewPostTab()
        // No bytes stand behind this video, so its upload fails.
        tap(activity, R.id.menu_gallery)
        answer(activity, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/video/media/5")))
        submit(activity, "Soup")

        // The loader is hidden again, a toast reports the failure and no post document is written.
        assertEquals(View.GONE, fragment(activity).pbLoading.visibility)
        assertEquals("Upload failed, please try again", ShadowToast.getTextOfLatestToast())
        assertTrue(TestData.docs("post").isEmpty())
    }

    @Test
    fun cameraRefusedOnceIsAskedAgainAndOpensOnceGrantedWhenStorageIsAllowed() {
        TestData.member("eve")
        val activity = openNewPostTab()
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With the rationale flag set for the camera, the first tap explains itself in a toast
        // before asking.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)

        tap(activity, R.id.menu_camera)
        assertEquals("Camera access is needed to take a photo", ShadowToast.getTextOfLatestToast())
        // 3000 is the request code the fragment uses for the camera permission.
        assertEquals(3000, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Delivers the granted result directly, as if the user had accepted the prompt.
        activity.onRequestPermissionsResult(3000, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    /** A media store that takes no new images, as before storage access is granted. */
    class RefusingMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returning null from insert is the refusal: no uri exists for the captured image.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun cameraShotTheMediaStoreRefusesIsReportedNotCropped() {
        TestData.member("ivy")
        val activity = openNewPostTab()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Registered under the media store's authority, so the fragment's insert reaches this
        // provider.
        Robolectric.setupContentProvider(RefusingMediaStore::class.java, MediaStore.AUTHORITY)

        tap(activity, R.id.menu_camera)
        // Discarding this request makes answer() below reply to the one started after it.
        shadowOf(activity).nextStartedActivityForResult // the storage prompt, still open
        // The camera returns its picture as a bitmap in the "data" extra.
        answer(activity, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        assertEquals("Error saving photo", ShadowToast.getTextOfLatestToast())
        // A refused save starts no crop.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun cameraPhotoAfterBothPermissionsIsStoredAsPhoto() {
        TestData.member("cat")
        val activity = openNewPostTab()

        tap(activity, R.id.menu_camera)
        // The camera (3000) and then storage (4000) are granted in turn, each result delivered as
        // if the user accepted.
        for ((code, permission) in listOf(3000 to Manifest.permission.CAMERA, 4000 to Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shadowOf(activity.application).grantPermissions(permission)
            activity.onRequestPermissionsResult(code, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }

        val shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        val capture = answer(activity, Activity.RESULT_OK, Intent().putExtra("data", shot))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // Robolectric's media store keeps no bytes: give the saved capture an image.
        val source = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>("CROP_IMAGE_EXTRA_SOURCE")!!
        shadowOf(activity.contentResolver).registerInputStream(source, ByteArrayInputStream(imageBytes()))
        crop(activity)
        submit(activity, "Fresh bread")

        val post = TestData.docs("post").single()
        assertEquals("photo", post.getString("type"))
        // The file name is not known ahead of time here, so only the folder is checked.
        assertTrue(post.getString("imageUrl")!!.contains("/postPhoto/"))
    }

    @Test
    fun photoWithoutCaptionIsNotPosted() {
        TestData.member("dan")
        val activity = openNewPostTab()

        galleryPick(activity, Uri.parse("content://media/external/images/media/9"), imageBytes())
        crop(activity)
        // An empty caption with a photo shows the dialog and writes no post.
        submit(activity, "")

        assertEquals("Please add both a photo and caption to post!", TestData.dialogText())
        assertTrue(TestData.docs("post").isEmpty())
    }
}
