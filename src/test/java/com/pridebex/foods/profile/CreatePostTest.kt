package com.pridebex.foods.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreatePostTest {

    private fun openNewPostTab(): MainActivity {
        val activity = TestData.main()
        tab(activity).getTabAt(2)!!.select()
        TestData.idle()
        return activity
    }

    private fun tab(activity: MainActivity) = activity.findViewById<TabLayout>(R.id.tabLayout)

    /** Taps an item of the options menu that the fragment put on the toolbar. */
    private fun tap(activity: MainActivity, id: Int) {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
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
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        tap(activity, R.id.menu_gallery)
        assertEquals(Intent.ACTION_PICK, answer(activity, Activity.RESULT_OK, Intent().setData(uri)).action)
    }

    /** Runs the crop screen the fragment started and hands its result back. */
    private fun crop(activity: MainActivity) {
        val intent = shadowOf(activity).peekNextStartedActivityForResult().intent
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, intent).create().get()
        // Robolectric's default graphics decode no image file: hand the cropped file back as content.
        val result = shadowOf(crop).resultIntent
        val key = result.extras!!.keySet().single()
        val file = File(result.getParcelableExtra<Uri>(key)!!.path!!)
        val content = Uri.parse("content://cropped/" + file.name)
        shadowOf(activity.contentResolver).registerInputStreamSupplier(content) { file.inputStream() }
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
        val cropped = fragment(activity).theUri
        submit(activity, "Tacos tonight")

        val post = TestData.docs("post").single()
        assertEquals(listOf(uid, "photo", "Tacos tonight", "ann", "Firstann", "file:///photos/ann.jpg", 0L),
            listOf("profileId", "type", "caption", "userName", "firstName", "profileImageUrl", "likes").map { post[it] })
        assertTrue(post.getString("receiverToken")!!.isNotEmpty())
        assertTrue(post.get("postDate") is Timestamp)
        assertTrue(post.getString("imageUrl")!!.endsWith("/postPhoto/${cropped.lastPathSegment}.jpg"))
        assertEquals(0, tab(activity).selectedTabPosition)
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        assertEquals(post.id, home.postsList.first().id)
    }

    @Test
    fun galleryVideoIsUploadedAsVideoPost() {
        TestData.member("ben")
        val activity = openNewPostTab()

        galleryPick(activity, Uri.parse("content://media/external/video/media/7"), byteArrayOf(0, 0, 0, 24, 'f'.code.toByte()))
        assertEquals(View.VISIBLE, fragment(activity).vvSelectedVideo.visibility)
        submit(activity, "Smoothie")

        val post = TestData.docs("post").single()
        assertEquals("video", post.getString("type"))
        assertTrue(post.getString("imageUrl")!!.endsWith("/postVideo/7.mp4"))
        assertEquals(0, tab(activity).selectedTabPosition)
    }

    @Test
    fun cameraPhotoAfterBothPermissionsIsStoredAsPhoto() {
        TestData.member("cat")
        val activity = openNewPostTab()

        tap(activity, R.id.menu_camera)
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
        assertTrue(post.getString("imageUrl")!!.contains("/postPhoto/"))
    }

    @Test
    fun photoWithoutCaptionIsNotPosted() {
        TestData.member("dan")
        val activity = openNewPostTab()

        galleryPick(activity, Uri.parse("content://media/external/images/media/9"), imageBytes())
        crop(activity)
        submit(activity, "")

        assertEquals("Please add both a photo and caption to post!", TestData.dialogText())
        assertTrue(TestData.docs("post").isEmpty())
    }
}
