/*
 * Lets a signed-in user edit their profile (first name, last name, user name, wave pattern,
 * Instagram name and photo), prefilled from shared preferences. Edits are saved both to the
 * Firestore "wavers" document keyed by the user's uid and back to those preferences. Pressing the
 * update button first runs a Firestore query for the lowercased, trimmed user name, and only an
 * allowed result reaches updateProfile. If a photo was picked, uploadProfilePhoto then sends it to
 * Firebase Storage and saveImageUrlToFirebaseProfile stores its download URL. The photo is chosen
 * through a storage permission check, a gallery pick with request code 4000 and onActivityResult,
 * which records userPickedPhoto and imageUri for the later upload.
 */
package com.pridebex.foods.profile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Waver
import com.pridebex.foods.util.Helper
import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask

import java.util.Locale

class ProfileSettingsActivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar
    lateinit var etFirstName: EditText
    lateinit var etLastName: EditText
    lateinit var etUserName: EditText
    lateinit var ivProfilePhoto: ImageView
    /**
     * Changed only through setIsValidUsername, which this class calls with false when the chosen
     * name belongs to another user.
     */
    var userNameIsValid: Boolean = false
    /**
     * Set to true when the gallery returns data; updateProfile starts an upload only while this is
     * true.
     */
    var userPickedPhoto: Boolean = false
    /**
     * Pattern label such as "360", taken from preferences, defaulting to "360" and overwritten by
     * the pattern dialog.
     */
    var selectedPattern: String = ""
    /**
     * Starts as Uri.EMPTY, which prints as an empty string, so updateProfile's non-empty check
     * skips the upload until a gallery pick replaces it.
     */
    var imageUri: Uri? = Uri.EMPTY
    var instagramUsername: String = ""
    /**
     * Holds the download URL after an upload; addWaverToDatabase copies it into the Waver only
     * when it is non-empty.
     */
    var profilePhotoLink: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_settings)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        etFirstName = findViewById(R.id.etFirstName)
        etLastName = findViewById(R.id.etLastName)
        etUserName = findViewById(R.id.etUserName)

        // The same preference file is used by every read and write in this class, so the fields
        // show what was last saved on the device.
        val sharePref: SharedPreferences = getSharedPreferences(App.PREF_LOCATION, MODE_PRIVATE)

        etFirstName.setText(sharePref .getString(App.PREF_KEY_FIRSTNAME,"" ))
        etLastName.setText(sharePref.getString(App.PREF_KEY_LASTNAME, ""))
        etUserName.setText(sharePref.getString(App.PREF_KEY_USERNAME, ""))
        // Only a non-empty stored pattern sets selectedPattern and relabels the button, for
        // example "540 Waver"; otherwise selectedPattern becomes "360" and the button keeps its
        // layout text.
        if (sharePref.getString(App.PREF_KEY_PATTERN, "")?.isNotEmpty() ?: false) {
            selectedPattern = sharePref.getString(App.PREF_KEY_PATTERN, "").toString()
            val pattern: Button = findViewById(R.id.btnPattern)
            pattern.text = "${sharePref.getString(App.PREF_KEY_PATTERN, "No Pattern Set")} Waver"
        } else {
            selectedPattern = "360"
        }

        val instagramEditText: EditText = findViewById(R.id.etInstagram)
        instagramEditText.setText(sharePref.getString(App.PREF_KEY_INSTAGRAM_USERNAME,""))

        ivProfilePhoto = findViewById(R.id.profilePhoto)
        // The stored photo URL is shown center-cropped, with add_photo as the placeholder while it
        // loads.
        Glide
            .with(this)
            .load(sharePref.getString(App.PREF_KEY_PROFILE_PHOTO_URL, ""))
            .placeholder(R.drawable.add_photo)
            .centerCrop()
            .into(ivProfilePhoto)

        ivProfilePhoto.setOnClickListener() {
            openGallery()
        }

        val pattern: Button = findViewById(R.id.btnPattern)
        pattern.setOnClickListener() {
            displayPatternDialog()
        }

        val updateProfileButton: Button = findViewById(R.id.btnUpdateProfile)
        updateProfileButton.setOnClickListener() {
            // The name is lowercased and trimmed before the availability check, the same way
            // updateProfile stores it, so "Wave King " is looked up as "wave king".
            isValidUserName(etUserName.text.toString().lowercase(Locale.getDefault()).trim())
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Without storage permission the request goes out and onRequestPermissionsResult opens the
     * picker on grant; with permission the picker opens at once. Both paths use request code 4000.
     */
    private fun openGallery() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 4000)
        } else {
            val intent: Intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 4000)
        }
    }

    /**
     * Neither requestCode nor resultCode is checked: any non-null data counts as a pick, and null
     * data clears userPickedPhoto so a later update skips the upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            userPickedPhoto = true
            imageUri = data.data;
            // setImageURI shows the pick straight away, then Glide reloads the same URI
            // center-cropped into the same view.
            ivProfilePhoto.setImageURI(imageUri);
            Glide
                .with(applicationContext)
                .load(imageUri)
                .centerCrop()
                .into(ivProfilePhoto)
        } else {
            userPickedPhoto = false
        }
    }

    /**
     * requestCode is not checked, so code 4000 from openGallery and code 0 from uploadProfilePhoto
     * are handled alike. Only a grant in the first result opens the picker. An empty grantResults
     * array, as from an interrupted request, shows the toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val intent: Intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 4000)
        } else {
            Toast.makeText(this, "Storage access is needed to change your profile photo",
                Toast.LENGTH_LONG).show()
        }
    }

    private fun uploadProfilePhoto(imageUri: Uri) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        // Every upload for a user writes to the same object, profilePhoto/<uid>.jpg. currentUser!!
        // throws if nobody is signed in.
        val fileRef = storageRef.child("profilePhoto/${FirebaseAuth.getInstance().currentUser!!.uid}.jpg")

        val prefs: SharedPreferences = getSharedPreferences(App.PREF_LOCATION, MODE_PRIVATE)

        // Nothing is uploaded unless Helper.hasPermissionToDownload(this) returns true. Without
        // write permission the permission is requested with code 0 and the method returns, so that
        // update sends no photo.
        if (Helper.hasPermissionToDownload(this)) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0
                )
                return
            }

            // Three steps are chained: upload the file, then read the download URL from the
            // uploaded object's metadata. If userPickedPhoto is still true, the URL goes to
            // Firestore and preferences through saveImageUrlToFirebaseProfile; otherwise
            // profilePhotoLink falls back to the stored URL.
            fileRef.putFile(imageUri).addOnSuccessListener(OnSuccessListener<UploadTask.TaskSnapshot?> { taskSnapshot ->
                taskSnapshot.metadata!!.reference!!.downloadUrl.addOnSuccessListener { uri ->
                    val url: String = uri.toString()
                    profilePhotoLink = url

                    if (!userPickedPhoto) {
                        profilePhotoLink = prefs.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString()
                    } else {
                        saveImageUrlToFirebaseProfile(profilePhotoLink)
                    }
                }
            })?.addOnFailureListener(OnFailureListener {
                Toast.makeText(this, "An error occurred, please try again.", Toast.LENGTH_LONG).show()
            })?.addOnProgressListener { }


        }
    }

    /*
        Saves the image url to the Waver's Firestore profile and to the prefs.
        It is called from the download url callback in uploadProfilePhoto(),
        once the uploaded photo's url is known.
     */
    fun saveImageUrlToFirebaseProfile(imageUrl: String) {
        // update, unlike set, fails when the wavers document for this uid does not exist yet, and
        // that failure reaches the toast below.
        val wavers = FirebaseFirestore.getInstance().collection("wavers")
        val userRef = wavers.document(FirebaseAuth.getInstance().currentUser!!.uid)
        userRef
            .update("imageUrl", imageUrl)
            .addOnSuccessListener {
                Toast.makeText(this, "Profile Successfully Updated!", Toast.LENGTH_LONG).show()
                // Closing here can coincide with the finish in updateProfile's own success
                // listener, since both writes run independently.
                finish()
            }
            .addOnFailureListener(OnFailureListener { e ->
                Toast.makeText(this, "An error occurred, please try again.", Toast.LENGTH_LONG).show()
            })

        // Preferences are written without waiting for the Firestore result, and commit writes them
        // synchronously before returning.
        val editor = applicationContext.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE).edit()
        editor.putString(App.PREF_KEY_PROFILE_PHOTO_URL, imageUrl.trim())
        editor.commit()

    }


    /**
     * Picking an item only sets selectedPattern and the button label; nothing is saved until the
     * update button runs updateProfile. Dismissing the dialog keeps the previous pattern.
     */
    private fun displayPatternDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("What's your wave pattern?")

        val cutTypes = arrayOf("180", "360", "540", "720")
        builder.setItems(cutTypes) { dialogInterface, i ->
            selectedPattern = cutTypes[i]
            val pattern: Button = findViewById(R.id.btnPattern)
            pattern.text = "${selectedPattern} Waver"
        }
        builder.create().show()
    }

    private fun updateProfile() {
        // The check uses the untrimmed text, so a first name of "  " counts as filled and is saved
        // as "" after trimming.
        if (etFirstName.text.toString().isNotEmpty() && etLastName.text.toString().isNotEmpty()) {
            val wavers = FirebaseFirestore.getInstance().collection("wavers")

            // userName and instagram are lowercased and trimmed to match the lookup in
            // isValidUserName. If nobody is signed in, the id becomes the string "null" through
            // Kotlin's null toString.
            val data = hashMapOf<String, Any?>(
                "firstName" to etFirstName.text.toString().trim(),
                "lastName" to etLastName.text.toString().trim(),
                "userName" to etUserName.text.toString().lowercase(Locale.getDefault()).trim(),
                "id" to FirebaseAuth.getInstance().currentUser?.uid.toString(),
                "pattern" to selectedPattern,
                "instagram" to findViewById<EditText>(R.id.etInstagram).text.toString().lowercase(Locale.getDefault()).trim()
            )

            // The device copy is written before the Firestore write and with apply, so preferences
            // change even if the write below fails.
            val editor =
                applicationContext.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
                    .edit()

            editor.putString(App.PREF_KEY_FIRSTNAME, etFirstName.text.toString().trim())
            editor.putString(App.PREF_KEY_LASTNAME, etLastName.text.toString().trim())
            editor.putString(App.PREF_KEY_USERNAME, etUserName.text.toString().lowercase(Locale.getDefault()).trim())
            editor.putString(App.PREF_KEY_USER_ID, FirebaseAuth.getInstance().currentUser?.uid.toString())
            editor.putString(App.PREF_KEY_PATTERN, selectedPattern)
            editor.putString(App.PREF_KEY_INSTAGRAM_USERNAME, findViewById<EditText>(R.id.etInstagram).text.toString().lowercase(Locale.getDefault()).trim())
            editor.apply()

            // merge keeps fields absent from the map, such as imageUrl, in the existing document.
            if (FirebaseAuth.getInstance().currentUser != null) {
                wavers.document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .set(data, SetOptions.merge())
                    .addOnSuccessListener() {
                        Toast.makeText(this, "Profile successfully updated", Toast.LENGTH_LONG).show()
                        finish()
                    }
                    .addOnFailureListener(OnFailureListener { e ->
                        Log.d("BUTTER", e.toString())
                        Toast.makeText(this, "An error occurred, please try again.", Toast.LENGTH_LONG).show()
                    })
            }

        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Something is missing here...")
            builder.setMessage("Please make sure to fill in all profile info")
            builder.setPositiveButton("OK", { dialogInterface, i ->  })
            val alertDialog: AlertDialog = builder.create()
            alertDialog.show()
        }

        // The photo step runs whether or not the name check above passed, and only when both the
        // pick flag and a non-empty imageUri are present.
        if (userPickedPhoto) {
            if (imageUri != null && imageUri.toString().isNotEmpty()) {
                uploadProfilePhoto(imageUri!!)
            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_logout -> {
                /*
                AN EMPTY WAVER IS SAVED INTO THE PREFS WHEN THE USER LOGS OUT
                 */
                val emptyWaver: Waver = Waver().apply {
                    this.firstName = ""
                    this.lastName = ""
                    this.username = ""
                    this.name = ""
                    this.id = ""
                    this.pattern = ""
                    this.instagram = ""
                    this.imageUrl = ""
                }
                saveInformationToDevice(emptyWaver)
                // saveInformationToDevice skips an empty imageUrl, so the empty Waver cannot clear
                // the photo URL and the key is removed explicitly here.
                getSharedPreferences(App.PREF_LOCATION, MODE_PRIVATE).edit().remove(App.PREF_KEY_PROFILE_PHOTO_URL).apply()
                logout()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_profile_settings, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Signs out of Firebase and then closes the screen.
     */
    private fun logout() {
        FirebaseAuth.getInstance().signOut()
        finish()
    }

    /**
     * The query outcome decides four cases. No matching document means the name is free. A typed
     * name equal to the stored one (for example "WaveKing" against "waveking") is allowed. A first
     * match whose "id" or "uid" equals the current uid is also allowed, and each of these runs
     * updateProfile. Any other match shows the taken dialog.
     */
    private fun isValidUserName(desiredUsername: String): Boolean {
        val pref = getSharedPreferences(App.PREF_LOCATION, MODE_PRIVATE)
        FirebaseFirestore.getInstance().collection("wavers").whereEqualTo("userName", desiredUsername).get()
            .addOnSuccessListener { querySnapshot ->
                if (querySnapshot.documents.size == 0) {
                    updateProfile()
                    Log.d("BUTTER", "USERNAME AVAILABLE")
                } else if (etUserName.text.toString().lowercase(Locale.getDefault()).trim() == pref.getString(App.PREF_KEY_USERNAME, "")){
                    updateProfile()
                    Log.d("BUTTER", "USERNAME AVAILABLE")
                } else if ((querySnapshot.documents[0].getString("id") == FirebaseAuth.getInstance().uid)
                    || (querySnapshot.documents[0].getString("uid") == FirebaseAuth.getInstance().uid)) {
                    Log.d("BUTTER", "THIS IS YOUR ORIGINAL USERNAME")
                    updateProfile()
                } else {
                    Log.d("BUTTER", "USERNAME NOT AVAILABLE")
                    setIsValidUsername(false)
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Error")
                    builder.setMessage("This username has been taken!")
                    builder.setPositiveButton("OK", { dialogInterface, i ->  })
                    val alertDialog: AlertDialog = builder.create()
                    alertDialog.show()
                }
            }
            .addOnFailureListener(OnFailureListener { e ->
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Error")
                builder.setMessage("An unknown error occurred")
                builder.setPositiveButton("OK", { dialogInterface, i ->  })
                val alertDialog: AlertDialog = builder.create()
                alertDialog.show()
            })

        return userNameIsValid
    }

    private fun setIsValidUsername(isValid: Boolean) {
        userNameIsValid = isValid
    }

    /**
     * Builds a Waver and a document from the raw field text, with no lowercasing or trimming. On
     * success it copies the Waver into preferences and closes the screen.
     */
    private fun addWaverToDatabase(user : FirebaseUser) {
        val appUser = Waver(user.uid, etUserName.text.toString(), selectedPattern)

        val data: HashMap<String, String> = hashMapOf(
            "id" to appUser.id.toString(),
            "userName" to etUserName.text.toString(),
            "pattern" to appUser.pattern.toString(),
            "firstName" to etFirstName.text.toString(),
            "lastName" to etLastName.text.toString(),
            "instagram" to findViewById<EditText>(R.id.etInstagram).text.toString()
        )

        appUser.firstName = etFirstName.text.toString()
        appUser.lastName = etLastName.text.toString()
        appUser.username = etUserName.text.toString()
        appUser.instagram = findViewById<EditText>(R.id.etInstagram).text.toString()
        if (profilePhotoLink.isNotEmpty()) {
            appUser.imageUrl = profilePhotoLink
        }
        // set without merge replaces the whole document, so fields not in data, such as imageUrl,
        // are dropped.
        FirebaseFirestore.getInstance().collection("wavers").document(user.uid)
            .set(data)
            .addOnSuccessListener {
                saveInformationToDevice(appUser)
                finish()
            }
            .addOnFailureListener(OnFailureListener {

            })
    }

    /**
     * All Waver fields are written with one editor and applied together, so an empty Waver blanks
     * every stored profile field except the photo URL.
     */
    private fun saveInformationToDevice(user: Waver) {
        val editor =
            applicationContext.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE).edit()
        editor.putString(App.PREF_KEY_FIRSTNAME, user.firstName)
        editor.putString(App.PREF_KEY_LASTNAME, user.lastName)
        editor.putString(App.PREF_KEY_USERNAME, user.username)
        editor.putString(App.PREF_KEY_USER_ID, user.id)
        editor.putString(App.PREF_KEY_PATTERN, user.pattern)
        editor.putString(App.PREF_KEY_INSTAGRAM_USERNAME, user.instagram)
        // An empty imageUrl leaves the stored photo URL unchanged; imageUrl must not be null here.
        if (!user.imageUrl?.isEmpty()!!) {
            editor.putString(App.PREF_KEY_PROFILE_PHOTO_URL, user.imageUrl)
        }
        editor.apply()
    }



}
