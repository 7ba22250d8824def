/*
 * Drives account flows through the real screens and checks the results in "wavers" documents,
 * shared preferences and started intents. The flows are: creating an account and filling the
 * profile, refused and accepted log-ins, username and name checks, a profile photo upload, logging
 * out, the sync MainActivity runs on start, and the prompt a guest gets from the header. The
 * helpers type text straight into fields and idle after every click, so Firebase work started by a
 * listener finishes before the next step. The flow tests move from screen to screen by opening the
 * intent the previous screen started, which also checks that screen's extras.
 */
package com.pridebex.foods.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.pridebex.foods.R
import com.pridebex.foods.TestData
import com.pridebex.foods.TestData.doc
import com.pridebex.foods.TestData.prefs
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    /**
     * Every click is followed by idle() so asynchronous writes and sign-ins land before anything
     * is asserted.
     */
    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        TestData.idle()
    }

    /**
     * The same helper serves both create-account and log-in; only the button id differs.
     */
    private fun signIn(a: OnboardingActivity, email: String, password: String, button: Int) {
        type(a, R.id.etEmail, email); type(a, R.id.etPassword, password); click(a, button)
    }

    @Test
    fun createAccountThenFillProfile() {
        val onboarding = TestData.open<OnboardingActivity>()
        // With both fields empty, the button only shows a toast and the screen stays open.
        click(onboarding, R.id.btnCreateAccount)
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast())
        assertFalse(onboarding.isFinishing)

        // A successful sign-up starts profile settings and finishes onboarding, and FirebaseAuth
        // then holds the new account's uid.
        signIn(onboarding, "new@example.com", "secret123", R.id.btnCreateAccount)
        val next = shadowOf(onboarding).nextStartedActivity
        assertEquals(ProfileSettingsActivity::class.java.name, next.component!!.className)
        assertTrue(onboarding.isFinishing)
        val uid = FirebaseAuth.getInstance().uid!!

        val settings = TestData.open<ProfileSettingsActivity>(next)
        // The username has surrounding spaces and capitals; the assertions below expect it stored
        // as "annl", so it is trimmed and lowercased.
        type(settings, R.id.etFirstName, "Ann"); type(settings, R.id.etLastName, "Lee"); type(settings, R.id.etUserName, " AnnL ")
        click(settings, R.id.btnPattern)
        // Chooses the list item at index 2 in the pattern dialog; the assertions expect it to be
        // saved as "540".
        shadowOf((ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView).performItemClick(2)
        click(settings, R.id.btnUpdateProfile)
        val doc = doc("wavers", uid)
        assertEquals(listOf("Ann", "annl", uid, "540"), listOf("firstName", "userName", "id", "pattern").map { doc[it] })
        // The same values are cached in preferences, together with the last name, which the
        // document check above leaves out.
        assertEquals(listOf("540", "annl", "Lee"),
            listOf(App.PREF_KEY_PATTERN, App.PREF_KEY_USERNAME, App.PREF_KEY_LASTNAME).map { prefs.getString(it, null) })
        assertTrue(settings.isFinishing)
    }

    @Test
    fun refusedLogInStaysAndRightLogInLoadsTheAccount() {
        // bob exists but is signed out, so the log-in below has to authenticate him.
        TestData.member("bob", signedIn = false)
        val onboarding = TestData.open<OnboardingActivity>()
        signIn(onboarding, "bob@example.com", "wrong-pass", R.id.btnLogIn)
        // The error message from authentication is shown as a toast, and no user is signed in
        // afterwards.
        assertEquals("The password is invalid.", ShadowToast.getTextOfLatestToast())
        assertFalse(onboarding.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)

        signIn(onboarding, "bob@example.com", "secret123", R.id.btnLogIn)
        assertTrue(onboarding.isFinishing)
        assertEquals("bob@example.com", FirebaseAuth.getInstance().currentUser!!.email)
        val next = shadowOf(onboarding).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Exactly these two flags are set, so MainActivity starts in a fresh task with onboarding
        // cleared from it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        TestData.open<MainActivity>(next)
        // Opening MainActivity fills preferences from bob's document, whose names TestData.member
        // builds as "First"/"Last" plus the name.
        assertEquals(listOf("Firstbob", "Lastbob", "bob"),
            listOf(App.PREF_KEY_FIRSTNAME, App.PREF_KEY_LASTNAME, App.PREF_KEY_USERNAME).map { prefs.getString(it, null) })
    }

    @Test
    fun takenUsernameAndMissingNameAreRefused() {
        TestData.member("carol", signedIn = false)
        val uid = TestData.member("dave")
        // Settings open pre-filled from dave's document.
        val settings = TestData.open<ProfileSettingsActivity>()
        assertEquals("Firstdave", settings.findViewById<EditText>(R.id.etFirstName).text.toString())

        // "Carol" differs from carol's stored "carol" only in case, yet it is refused, consistent
        // with the lowercasing shown in the first test.
        type(settings, R.id.etUserName, "Carol")
        click(settings, R.id.btnUpdateProfile)
        assertEquals("This username has been taken!", TestData.dialogText())
        // The refused change leaves dave's stored username as it was.
        assertEquals("dave", doc("wavers", uid)["userName"])
        assertFalse(settings.isFinishing)

        type(settings, R.id.etUserName, "dave"); type(settings, R.id.etLastName, "")
        click(settings, R.id.btnUpdateProfile)
        // This check reads the dialog's title rather than its message, hence the alertTitle id.
        assertEquals("Something is missing here...", TestData.dialogText(androidx.appcompat.R.id.alertTitle))
        assertFalse(settings.isFinishing)
    }

    @Test
    fun pickedPhotoIsUploadedAndSaved() {
        val uid = TestData.member("erin")
        val app = RuntimeEnvironment.getApplication()
        // Storage permissions are granted up front so tapping the photo goes straight to the
        // picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val photo = Uri.parse("content://com.pridebex.foods.test.gallery/photos/42")
        // The supplier makes the picked uri readable, with four bytes, through the content
        // resolver.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)) }
        val settings = TestData.open<ProfileSettingsActivity>()
        click(settings, R.id.profilePhoto)
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Delivers the gallery's answer as if the picker returned this uri.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))

        click(settings, R.id.btnUpdateProfile)
        val url = doc("wavers", uid).getString("imageUrl")!!
        // The url is passed as the failure message so a mismatch shows the actual value.
        assertTrue(url, url.endsWith("profilePhoto/$uid.jpg"))
        assertEquals(url, prefs.getString(App.PREF_KEY_PROFILE_PHOTO_URL, null))
    }

    @Test
    fun logOutClearsPrefsAndSignsOut() {
        TestData.member("fay")
        val settings = TestData.open<ProfileSettingsActivity>()
        shadowOf(settings).clickMenuItem(R.id.menu_logout)
        TestData.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Reading with a default of "" accepts both a removed key and a blanked value.
        assertEquals(listOf("", "", ""), listOf(App.PREF_KEY_USERNAME, App.PREF_KEY_FIRSTNAME, App.PREF_KEY_PROFILE_PHOTO_URL)
            .map { prefs.getString(it, "") })
        assertTrue(settings.isFinishing)
    }

    @Test
    fun mainStartSyncsAccountRatingsAndTheTokenACommentCarries() {
        val uid = TestData.member("gus")
        // Ratings across gus's two posts are 4, 5 and 3, so the average is 12 / 3 = 4.0.
        val postId = TestData.post(uid, "gus", ratings = listOf(4, 5))
        TestData.post(uid, "gus", ratings = listOf(3))
        // Preferences are cleared so the values checked below can only come from MainActivity's
        // start.
        prefs.edit().clear().commit()
        val main = TestData.main()

        assertEquals(listOf("Firstgus", "file:///photos/gus.jpg", uid),
            listOf(App.PREF_KEY_FIRSTNAME, App.PREF_KEY_PROFILE_PHOTO_URL, App.PREF_KEY_USER_ID).map { prefs.getString(it, null) })
        val doc = doc("wavers", uid)
        assertEquals(4.0, doc.get("averageRating") as Double, 1e-9)
        // Sorted before comparing, so only the merged contents are checked, not their order.
        assertEquals(listOf(3L, 4L, 5L), (doc.get("ratings_received") as List<*>).map { it as Long }.sorted())
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        // The start sync stores this device's instance-id token on the member's document.
        assertEquals(token, doc.getString("token"))

        main.findViewById<View>(R.id.ivHeaderProfile).performClick()
        val profile = shadowOf(main).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(uid, profile.getStringExtra("profile_id"))

        val comments = TestData.open<AddCommentActivity>(Intent().putExtra("post_id", postId))
        type(comments, R.id.etComment, "nice")
        click(comments, R.id.btnPostComment)
        // A comment on gus's post carries the token stored on his document as the receiver token.
        assertEquals(token, TestData.docs("comments").single().getString("receiverToken"))
    }

    @Test
    fun guestHeaderAsksForAccountThenOpensOnboarding() {
        // No member is set up in this test, so the header click is made as a guest.
        val main = TestData.main()
        main.findViewById<View>(R.id.ivHeaderProfile).performClick()
        assertEquals("Log in or create an account to view your profile", TestData.dialogText())
        // Confirming the dialog leads to onboarding.
        TestData.clickDialog()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
