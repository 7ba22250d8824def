package com.pridebex.foods.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.main.HomeFragment
import com.pridebex.foods.main.MainActivity
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreatePostTest {

    private fun openNewPostTab(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestData.idle()
        MainActivity.tabLayout.getTabAt(2)!!.select()
        TestData.idle()
        return activity
    }

    /** Taps an item of the toolbar's options menu, as the fragment's onCreateOptionsMenu filled it. */
    private fun tap(id: Int) {
        MainActivity.mToolbar.menu.performIdentifierAction(id, 0)
        TestData.idle()
    }

    private fun fragment(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<CreatePostFragment>().single()

    private fun imageBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** Answers the next activity started for a result, as Robolectric delivers results. */
    private fun answer(activity: MainActivity, resultCode: Int, data: Intent?): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(started, resultCode, data)
        TestData.idle()
        return started
    }

    private fun galleryPick(activity: MainActivity, uri: Uri, bytes: ByteArray) {
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        tap(R.id.menu_gallery)
        val pick = answer(activity, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(Intent.ACTION_PICK, pick.action)
    }

    /** Runs the crop screen the fragment started and hands its result back. */
    private fun crop(activity: MainActivity) {
        val intent = shadowOf(activity).peekNextStartedActivityForResult().intent
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, intent).create().get()
        answer(activity, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    private fun submit(activity: MainActivity, caption: String) {
        fragment(activity).etCaption.setText(caption)
        tap(R.id.menu_post)
    }

    private fun posts(): List<DocumentSnapshot> {
        val task = TestData.db.collection("post").get()
        TestData.idle()
        return task.result.documents
    }

    @Test
    fun galleryPhotoIsCroppedUploadedAndPostedThenHomeShowsIt() {
        val uid = TestData.member("ann")
        val activity = openNewPostTab()

        galleryPick(activity, Uri.parse("content://media/external/images/media/42"), imageBytes())
        crop(activity)
        val cropped = fragment(activity).theUri
        submit(activity, "Tacos tonight")

        val post = posts().single()
        assertEquals(uid, post.getString("profileId"))
        assertEquals("photo", post.getString("type"))
        assertEquals("Tacos tonight", post.getString("caption"))
        assertEquals("ann", post.getString("userName"))
        assertEquals("Firstann", post.getString("firstName"))
        assertEquals("file:///photos/ann.jpg", post.getString("profileImageUrl"))
        assertEquals(0L, post.get("likes"))
        assertTrue(post.getString("receiverToken")!!.isNotEmpty())
        assertTrue(post.get("postDate") is Timestamp)
        val stored = Uri.parse(post.getString("imageUrl")).path!!
        assertTrue(stored, stored.endsWith("/postPhoto/${cropped.lastPathSegment}.jpg"))
        assertTrue(File(stored).length() > 0)
        assertEquals(0, MainActivity.tabLayout.selectedTabPosition)
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        assertEquals(post.id, home.postsList.first().id)
    }

    @Test
    fun galleryVideoIsUploadedAsVideoPost() {
        TestData.member("ben")
        val activity = openNewPostTab()
        val video = Uri.parse("content://media/external/video/media/7")

        galleryPick(activity, video, byteArrayOf(0, 0, 0, 24, 'f'.code.toByte()))
        assertEquals(View.VISIBLE, fragment(activity).vvSelectedVideo.visibility)
        submit(activity, "Smoothie")

        val post = posts().single()
        assertEquals("video", post.getString("type"))
        assertTrue(post.getString("imageUrl")!!.endsWith("/postVideo/7.mp4"))
        assertEquals(0, MainActivity.tabLayout.selectedTabPosition)
    }

    @Test
    fun cameraPhotoAfterBothPermissionsIsStoredAsPhoto() {
        TestData.member("cat")
        val activity = openNewPostTab()
        val app = shadowOf(RuntimeEnvironment.getApplication())

        tap(R.id.menu_camera)
        app.grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(3000, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(4000, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))

        val shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        val capture = answer(activity, Activity.RESULT_OK, Intent().putExtra("data", shot))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // Robolectric's media store keeps no bytes: give the saved capture's Uri an image
        val source = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>("CROP_IMAGE_EXTRA_SOURCE")!!
        shadowOf(activity.contentResolver).registerInputStream(source, ByteArrayInputStream(imageBytes()))
        crop(activity)
        submit(activity, "Fresh bread")

        val post = posts().single()
        assertEquals("photo", post.getString("type"))
        assertTrue(post.getString("imageUrl")!!.contains("/postPhoto/"))
    }

    @Test
    fun photoWithoutCaptionIsNotPosted() {
        TestData.member("dan")
        val activity = openNewPostTab()

        galleryPick(activity, Uri.parse("content://media/external/images/media/9"), imageBytes())
        crop(activity)
        submit(activity, "")

        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals("Please add both a photo and caption to post!", message.text.toString())
        assertTrue(posts().isEmpty())
    }
}
