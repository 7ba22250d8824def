package com.pridebex.foods.profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.db
import com.pridebex.foods.comments.AddCommentActivity
import com.pridebex.foods.main.App
import com.pridebex.foods.main.MainActivity
import com.pridebex.foods.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)

    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { TestData.idle() }

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    private fun click(a: Activity, id: Int) { a.findViewById<android.view.View>(id).performClick(); TestData.idle() }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogMessage(d: AlertDialog) = d.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    private fun signIn(a: OnboardingActivity, email: String, password: String, button: Int) {
        type(a, R.id.etEmail, email); type(a, R.id.etPassword, password); click(a, button)
    }

    @Test
    fun createAccountThenFillProfile() {
        val onboarding = start(OnboardingActivity::class.java)
        click(onboarding, R.id.btnCreateAccount)
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast())
        assertFalse(onboarding.isFinishing)

        signIn(onboarding, "new@example.com", "secret123", R.id.btnCreateAccount)
        val next = shadowOf(onboarding).nextStartedActivity
        assertEquals(ProfileSettingsActivity::class.java.name, next.component!!.className)
        assertTrue(onboarding.isFinishing)
        val uid = FirebaseAuth.getInstance().uid!!

        val settings = start(ProfileSettingsActivity::class.java, next)
        type(settings, R.id.etFirstName, "Ann"); type(settings, R.id.etLastName, "Lee"); type(settings, R.id.etUserName, " AnnL ")
        click(settings, R.id.btnPattern)
        shadowOf(latestDialog().listView).performItemClick(2)
        click(settings, R.id.btnUpdateProfile)
        val doc = db.collection("wavers").document(uid).get().result!!
        assertEquals("Ann", doc.getString("firstName"))
        assertEquals("annl", doc.getString("userName"))
        assertEquals(uid, doc.getString("id"))
        assertEquals("540", doc.getString("pattern"))
        assertEquals("540", prefs.getString(App.PREF_KEY_PATTERN, null))
        assertEquals("annl", prefs.getString(App.PREF_KEY_USERNAME, null))
        assertEquals("Lee", prefs.getString(App.PREF_KEY_LASTNAME, null))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun refusedLogInStaysAndRightLogInFinishes() {
        TestData.member("bob", signedIn = false)
        val onboarding = start(OnboardingActivity::class.java)
        signIn(onboarding, "bob@example.com", "wrong-pass", R.id.btnLogIn)
        assertEquals("The password is invalid.", ShadowToast.getTextOfLatestToast())
        assertFalse(onboarding.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)

        signIn(onboarding, "bob@example.com", "secret123", R.id.btnLogIn)
        assertTrue(onboarding.isFinishing)
        assertNull(shadowOf(onboarding).nextStartedActivity)
        assertEquals("bob@example.com", FirebaseAuth.getInstance().currentUser!!.email)
    }

    @Test
    fun takenUsernameAndMissingNameAreRefused() {
        TestData.member("carol", signedIn = false)
        val uid = TestData.member("dave")
        val settings = start(ProfileSettingsActivity::class.java)
        assertEquals("Firstdave", settings.findViewById<EditText>(R.id.etFirstName).text.toString())

        type(settings, R.id.etUserName, "Carol")
        click(settings, R.id.btnUpdateProfile)
        assertEquals("This username has been taken!", dialogMessage(latestDialog()))
        assertEquals("dave", db.collection("wavers").document(uid).get().result!!.getString("userName"))
        assertFalse(settings.isFinishing)

        type(settings, R.id.etUserName, "dave"); type(settings, R.id.etLastName, "")
        click(settings, R.id.btnUpdateProfile)
        assertEquals("Something is missing here...", latestDialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertFalse(settings.isFinishing)
    }

    @Test
    fun pickedPhotoIsUploadedAndSaved() {
        val uid = TestData.member("erin")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val photo = Uri.parse("content://com.pridebex.foods.test.gallery/photos/42")
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)) }
        val settings = start(ProfileSettingsActivity::class.java)
        click(settings, R.id.profilePhoto)
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))

        click(settings, R.id.btnUpdateProfile)
        val url = db.collection("wavers").document(uid).get().result!!.getString("imageUrl")!!
        assertEquals("profilePhoto/$uid.jpg", File(Uri.parse(url).path!!).relativeTo(File(app.filesDir, "storage")).path)
        assertTrue(File(Uri.parse(url).path!!).readBytes().contentEquals(byteArrayOf(1, 2, 3, 4)))
        assertEquals(url, prefs.getString(App.PREF_KEY_PROFILE_PHOTO_URL, null))
    }

    @Test
    fun logOutClearsPrefsAndSignsOut() {
        TestData.member("fay")
        val settings = Robolectric.buildActivity(ProfileSettingsActivity::class.java).setup().get()
        shadowOf(settings).clickMenuItem(R.id.menu_logout)
        TestData.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("", prefs.getString(App.PREF_KEY_USERNAME, null))
        assertEquals("", prefs.getString(App.PREF_KEY_FIRSTNAME, null))
        assertEquals("", prefs.getString(App.PREF_KEY_PROFILE_PHOTO_URL, ""))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun mainStartSyncsAccountRatingsAndToken() {
        val uid = TestData.member("gus")
        TestData.post(uid, "gus", ratings = listOf(4, 5))
        TestData.post(uid, "gus", ratings = listOf(3))
        prefs.edit().clear().commit()
        val main = start(MainActivity::class.java)

        assertEquals("Firstgus", prefs.getString(App.PREF_KEY_FIRSTNAME, null))
        assertEquals("file:///photos/gus.jpg", prefs.getString(App.PREF_KEY_PROFILE_PHOTO_URL, null))
        assertEquals(uid, prefs.getString(App.PREF_KEY_USER_ID, null))
        val doc = db.collection("wavers").document(uid).get().result!!
        assertEquals(4.0, doc.get("averageRating") as Double, 1e-9)
        assertEquals(listOf(3L, 4L, 5L), (doc.get("ratings_received") as List<Long>).sorted())
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        assertEquals(token, doc.getString("token"))

        main.findViewById<ImageView>(R.id.ivHeaderProfile).performClick()
        val profile = shadowOf(main).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(uid, profile.getStringExtra("profile_id"))
    }

    @Test
    fun guestHeaderAsksForAccountThenOpensOnboarding() {
        val main = start(MainActivity::class.java)
        main.findViewById<ImageView>(R.id.ivHeaderProfile).performClick()
        val dialog = latestDialog()
        assertEquals("Log in or create an account to view your profile", dialogMessage(dialog))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestData.idle()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun deviceTokenStoredAtStartReachesComment() {
        val uid = TestData.member("hal")
        val postId = TestData.post(uid, "hal")
        start(MainActivity::class.java)
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token

        val comments = start(AddCommentActivity::class.java, Intent(app, AddCommentActivity::class.java).putExtra("post_id", postId))
        type(comments, R.id.etComment, "nice")
        click(comments, R.id.btnPostComment)
        val saved = db.collection("comments").whereEqualTo("postId", postId).get().result!!.documents
        assertEquals(token, saved.single().getString("receiverToken"))
    }
}
