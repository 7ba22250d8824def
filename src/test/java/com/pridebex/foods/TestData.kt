package com.pridebex.foods

import android.content.Context
import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.pridebex.foods.main.App
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Shared test data: members and posts written the way the app's own screens write them. */
object TestData {
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signs up [userName] and writes their wavers document and the prefs that profile settings writes. */
    fun member(userName: String, signedIn: Boolean = true): String {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("$userName@example.com", "secret123")
        idle()
        val uid = auth.uid!!
        val photo = "file:///photos/$userName.jpg"
        db.collection("wavers").document(uid).set(hashMapOf<String, Any>(
            "id" to uid, "userName" to userName, "firstName" to "First$userName", "lastName" to "Last$userName",
            "imageUrl" to photo, "token" to "token-$userName"))
        idle()
        if (signedIn) {
            RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE).edit()
                .putString(App.PREF_KEY_USER_ID, uid).putString(App.PREF_KEY_USERNAME, userName)
                .putString(App.PREF_KEY_FIRSTNAME, "First$userName").putString(App.PREF_KEY_LASTNAME, "Last$userName")
                .putString(App.PREF_KEY_PROFILE_PHOTO_URL, photo).commit()
        } else {
            auth.signOut()
        }
        return uid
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
}
