package com.pridebex.foods

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.pridebex.foods.main.App
import com.pridebex.foods.main.MainActivity
import com.pridebex.foods.model.Post
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Date

/** Shared test data and steps: members and posts written the way the app's own screens write them. */
object TestData {
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Clears App's lists, which outlive a test; every test class calls it first. */
    fun reset() {
        App.likes = ArrayList(); App.ratings = ArrayList(); App.blocked = ArrayList()
    }

    /** Signs up [userName] and writes their wavers document and the prefs that profile settings writes. */
    fun member(userName: String, signedIn: Boolean = true): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("$userName@example.com", "secret123")
        idle()
        val uid = FirebaseAuth.getInstance().uid!!
        db.collection("wavers").document(uid).set(hashMapOf<String, Any>(
            "id" to uid, "userName" to userName, "firstName" to "First$userName", "lastName" to "Last$userName",
            "imageUrl" to "file:///photos/$userName.jpg", "token" to "token-$userName"))
        idle()
        if (signedIn) savePrefs(uid, userName) else FirebaseAuth.getInstance().signOut()
        return uid
    }

    /** Signs [userName], made by [member], in again. */
    fun signIn(userName: String) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("$userName@example.com", "secret123")
        idle()
        savePrefs(FirebaseAuth.getInstance().uid!!, userName)
    }

    private fun savePrefs(uid: String, userName: String) {
        prefs.edit().putString(App.PREF_KEY_USER_ID, uid).putString(App.PREF_KEY_USERNAME, userName)
            .putString(App.PREF_KEY_FIRSTNAME, "First$userName").putString(App.PREF_KEY_LASTNAME, "Last$userName")
            .putString(App.PREF_KEY_PROFILE_PHOTO_URL, "file:///photos/$userName.jpg").commit()
    }

    /** Writes a post of [ownerId] as CreatePostFragment does, dated [daysAgo] days back; returns its id. */
    fun post(ownerId: String, userName: String, daysAgo: Int = 0, type: String = "photo",
             ratings: List<Number>? = null): String {
        val ref = db.collection("post").document()
        val data = hashMapOf<String, Any>(
            "profileId" to ownerId, "imageUrl" to "file:///media/${ref.id}.jpg", "caption" to "caption ${ref.id}",
            "likes" to 0, "type" to type, "profileImageUrl" to "file:///photos/$userName.jpg",
            "firstName" to "First$userName", "lastName" to "Last$userName", "userName" to userName,
            "receiverToken" to "token-$userName",
            "postDate" to Timestamp(Date(System.currentTimeMillis() - daysAgo * 86_400_000L)))
        if (ratings != null) data["rates_array_integers"] = ArrayList(ratings)
        ref.set(data)
        idle()
        return ref.id
    }

    /** The post [id] as the feed hands it on in the "post" extra. */
    fun postOf(id: String): Post {
        val d = doc("post", id)
        return Post().apply {
            this.id = id; profile = d.getString("profileId"); userName = d.getString("userName")
            imageUrl = d.getString("imageUrl"); caption = d.getString("caption"); type = d.getString("type")
            receiverToken = d.getString("receiverToken")
            @Suppress("UNCHECKED_CAST")
            (d.get("rates_array_integers") as List<Number>?)?.let { ratings = ArrayList(it) }
        }
    }

    fun doc(collection: String, id: String): DocumentSnapshot = db.collection(collection).document(id).get().result

    fun docs(collection: String): List<DocumentSnapshot> = db.collection(collection).get().result.documents

    inline fun <reified T : Activity> open(intent: Intent = Intent()): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get().also { idle() }

    /** Starts the app's main screen and lets its start-up work run. */
    fun main(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return main
    }

    /** Lays [rv] out tall enough for all its rows. */
    fun layOut(rv: RecyclerView) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
    }

    /** Text of view [id] (the message by default) in the latest dialog or sheet. */
    fun dialogText(id: Int = android.R.id.message): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    /** Taps view [id] in the latest dialog or sheet. */
    fun tapInDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    fun clickDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }
}
