package com.pridebex.foods.profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pridebex.foods.BaseFragment

import com.bumptech.glide.Glide
import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.main.MainActivity
import com.pridebex.foods.onboarding.OnboardingActivity
import com.pridebex.foods.util.ViewModeUtils
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.FirebaseStorage
import com.theartofdev.edmodo.cropper.CropImage

import java.io.ByteArrayOutputStream

class CreatePostFragment : BaseFragment() {

    lateinit var ivSelectedImage: ImageView
    lateinit var ivProfilePhoto: ImageView
    lateinit var etCaption: EditText
    lateinit var vvSelectedVideo: PlayerView
    /**
     * Assigned only when a video is picked; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var player: SimpleExoPlayer
    /**
     * Set by gallery picks and by crop results; a camera capture reaches it only through the crop.
     */
    var theUri: Uri = Uri.EMPTY
    var storage: FirebaseStorage = FirebaseStorage.getInstance()
    lateinit var pbLoading: ProgressBar
    /**
     * Empty until a gallery pick or a crop result sets "photo" or "video"; uploadPost branches on it.
     */
    var postType = ""
    private var viewModeUtils: ViewModeUtils? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_post, container, false)
        ivSelectedImage = view.findViewById(R.id.ivSelectedPhoto)
        ivProfilePhoto = view.findViewById(R.id.ivProfilePhoto)
        vvSelectedVideo = view.findViewById(R.id.vvVideo)


        val sharedPreferences = lifecycleActivity?.getSharedPreferences(
            App.PREF_LOCATION,Context.MODE_PRIVATE)


        var profilePhoto = sharedPreferences?.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "")

        // Tying Glide to the fragment cancels the load when the fragment's view lifecycle ends; an
        // empty or missing URL leaves the no_photo placeholder.
        Glide.with(this)
            .load(profilePhoto)
            .placeholder(R.drawable.no_photo)
            .centerCrop()
            .into(ivProfilePhoto)

        pbLoading = view.findViewById(R.id.pbLoading)
        etCaption = view.findViewById(R.id.etPostCaption)


        return view
    }



    // The preview stops while the user is away from this page and plays on when they return.
    override fun onPause() {
        super.onPause()
        if (::player.isInitialized) player.pause()
    }

    override fun onResume() {
        super.onResume()
        if (::player.isInitialized) player.play()
    }

    override fun onDestroy() {
        if (::player.isInitialized) player.release()
        super.onDestroy()
    }

    private fun submitPost() {

        val auth = FirebaseAuth.getInstance()
        // Guests get a non-cancelable dialog whose OK opens onboarding; no upload starts.
        if(auth.currentUser == null){
            val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
            builder.setMessage("Log in or create an account to post on EveryWaver")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton("OK",
                    DialogInterface.OnClickListener { dialog, id ->
                        lifecycleActivity?.startActivity(Intent(context, OnboardingActivity::class.java))
                    })
                .setNegativeButton("Not Now",
                    DialogInterface.OnClickListener { dialog, id ->

                    })

            val alert: AlertDialog = builder.create()
            alert.show()
        }else{
            // Check for user profile completion
            pbLoading.visibility = View.VISIBLE

            val sharedPreferences = lifecycleActivity?.getSharedPreferences(
                App.PREF_LOCATION,Context.MODE_PRIVATE)

            var firstName = sharedPreferences?.getString(App.PREF_KEY_FIRSTNAME, "").toString()

            // All four profile values (first name, last name, username, photo URL) must be
            // non-empty; any gap hides the loader and shows the same profile dialog.
            if(firstName.isNotEmpty()) {
                if (sharedPreferences?.getString(App.PREF_KEY_LASTNAME, "").toString().isNotEmpty()) {
                    if (sharedPreferences?.getString(App.PREF_KEY_USERNAME, "").toString().isNotEmpty()) {
                        if (sharedPreferences?.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString().isNotEmpty()) {

                            // theUri stays Uri.EMPTY until a pick or crop succeeds, so a post
                            // needs both media and a non-empty caption.
                            if (theUri.toString().isNotEmpty() && etCaption.text.toString().isNotEmpty()) {

                                uploadPost(theUri)
                            } else {
                                pbLoading.visibility = View.GONE
                                showMissingDataDialog()
                            }
                        } else {
                            pbLoading.visibility = View.GONE
                            showIncompleteProfileDialog()
                        }
                    } else {
                        pbLoading.visibility = View.GONE
                        showIncompleteProfileDialog()
                    }
                } else {
                    pbLoading.visibility = View.GONE
                    showIncompleteProfileDialog()
                }
            }else{
                pbLoading.visibility = View.GONE
                showIncompleteProfileDialog()

            }

        }

    }


    // Navigating images / videos

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/* video/*"
        // The duration limit is in seconds, so 60 means one minute.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT ,60)
        startActivityForResult(intent, 2000)
    }

    private fun openCamera() {
        // Camera comes first; if it is already granted, capture starts at once while storage is
        // still being checked.
        requestCameraPermission()
        requestStoragePermission()

    }

    fun requestCameraPermission() {
        // CHECK IF WE HAVE PERMISSION TO USE CAMERA

        // This refers to the context of this fragment, that this fragment knows what activity it belongs to.
        val permission = ContextCompat.checkSelfPermission(
            this.requireContext(),
            Manifest.permission.CAMERA
        )

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // SHOW A POP UP TO USER TO ASK FOR THE SAID PERMISSION

            // After an earlier refusal a rationale is due: it is shown, and the request is made
            // again either way.
            val shouldPrompt =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this.requireContext() as Activity,
                    Manifest.permission.CAMERA
                )

            if (shouldPrompt) {
                Toast.makeText(context, "Camera access is needed to take a photo", Toast.LENGTH_LONG).show()
            }

            // Casting the context to Activity throws ClassCastException if the fragment's
            // context is not an Activity.
            ActivityCompat.requestPermissions(
                this.requireContext() as Activity,
                arrayOf(Manifest.permission.CAMERA),
                3000
            )

        } else {
            // We have permission already to use the Camera
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE) // Open up image capture native code of android

            // Request code 3000 is shared by the camera permission request and the capture result;
            // onActivityResult tells them apart because only the capture passes through it.
            startActivityForResult(intent, 3000)
        }
    }

    fun requestStoragePermission() {

        // This refers to the context of this fragment, that this fragment knows what activity it belongs to.
        val permission = ContextCompat.checkSelfPermission(
            this.requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // SHOW A POP UP TO USER TO ASK FOR THE SAID PERMISSION

            // After an earlier refusal a rationale is due: it is shown, and the request is made
            // again either way.
            val shouldPrompt =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this.requireContext() as Activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )

            if (shouldPrompt) {
                Toast.makeText(context, "Storage access is needed to take a photo", Toast.LENGTH_LONG).show()
            }

            ActivityCompat.requestPermissions(
                this.requireContext() as Activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                4000
            )

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // A granted camera permission chains on to the storage request, so the two prompts come
        // one after the other; with storage already granted there is no second prompt, and the
        // camera opens at once.
        if (requestCode == 3000) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                } else {
                    requestStoragePermission()
                }

            } else {
                Toast.makeText(
                    context,
                    "Camera access is needed to take a photo",
                    Toast.LENGTH_LONG
                ).show()

            }
        }

        if (requestCode == 4000) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // openCamera checks both permissions again, and with both granted it launches the
                // capture intent.
                openCamera()

            } else {
                Toast.makeText(
                    context,
                    "Storage access is needed to take a photo",
                    Toast.LENGTH_LONG
                ).show()

            }
        }


    }


    // Getting images / videos on Activity Result
    // The actual logic for this is located within this method
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle the image crop result first
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)

            if (resultCode == Activity.RESULT_OK) {

                // The cropped file's URI replaces the picked one, so the upload sends the crop
                // rather than the gallery original.
                theUri = result.uri // Uniform resource identifier
                postType = "photo"
                ivSelectedImage.setImageURI(theUri)
                ivSelectedImage.visibility = View.VISIBLE
                vvSelectedVideo.visibility = View.GONE
                // A video picked before this photo stops with its hidden preview.
                if (::player.isInitialized) player.stop()

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // An error that occurred
                Toast.makeText(context, "Error cropping image", Toast.LENGTH_SHORT).show()

            }
        }

        // Handle gallery picks
        if (data != null) {
            // PICK INTENT HAS EXECUTED AND HAS RESULT DATA
            if (requestCode == 2000) {
                // Images and videos are told apart by a substring of the URI text, so a MediaStore
                // URI under images/media counts as a photo.
                if(data.data.toString().contains("image")) {
                    // Process the image

                    postType = "photo"


                    theUri = data.data!!

                    // The cropper runs from the host activity, and its result comes back under
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE, handled at the top of this method.
                    lifecycleActivity?.let { CropImage.activity(theUri).start(it) }
                }else if(data.data.toString().contains("video")) {
                    // Process the video

                    postType = "video"


                    theUri = data.data!!

                    var mediaItem = MediaItem.fromUri(theUri)


                    // A new player is built for each video pick, and the !! throws if the fragment
                    // has no context; the previous pick's player is released first.
                    if (::player.isInitialized) player.release()
                    player = context?.let { SimpleExoPlayer.Builder(it).build() }!!
                    player.setMediaItem(mediaItem)


                    ivSelectedImage.visibility = View.GONE
                    vvSelectedVideo.visibility = View.VISIBLE
                    vvSelectedVideo.setPlayer(player)
                    vvSelectedVideo.setUseController(false)
                    // The player is prepared and started without controls so the chosen clip
                    // previews in a loop-free autoplay.
                    player.prepare()
                    player.play()
                }

            }
        }

        // Camera capture
        if( data != null) {
            if (requestCode == 3000) {
                // No EXTRA_OUTPUT was given, so the camera returns only a small bitmap in the
                // "data" extra; if that extra is missing, the cast to Bitmap throws.
                val imageUri = context?.let { getImageUri(it, data.extras?.get("data") as Bitmap) }
                // Code for cropping
                if (imageUri != null) {
                    lifecycleActivity?.let { CropImage.activity(imageUri).start(it) }
                } else {
                    Toast.makeText(context, "Error saving photo", Toast.LENGTH_SHORT).show()
                }

            }

        }

    }

    /**
     * Writes the bitmap into MediaStore under the title "Title" and returns a content URI the
     * cropper can open, or null when the insert fails.
     */
    fun getImageUri(inContext: Context, inImage: Bitmap): Uri? {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // insertImage returns null when the insert fails, e.g. before storage access is granted.
        val path =
            MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        return path?.let { Uri.parse(it) }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // For each item the user inputs, check its item id and run appropriate logic.
        if (item.itemId == R.id.menu_gallery) {
            // Navigate to image folder
            openGallery()
        }

        if (item.itemId == R.id.menu_camera) {
            // Run this logic
            openCamera()
        }

        if (item.itemId == R.id.menu_post) {
            // Run this logic
            submitPost()
        }

        // Every branch falls through to super, so the fragment never reports an item as consumed
        // itself.
        return super.onOptionsItemSelected(item)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // View mode options
        viewModeUtils = ViewModeUtils(context, javaClass)
        viewModeUtils!!.inflateOptionsMenu(menu, inflater)

        // Inflates the menu from the provided menu XML resource into the Menu.
        // This menu belongs to this Fragment, therefore we use the inflater given to this fragment.
        inflater.inflate(R.menu.menu_post, menu)
    }



    private fun uploadPost(mediaUri: Uri) {

        // Any postType other than "photo", including the initial empty string, takes the video
        // branch, which uploads under postVideo with an .mp4 name.
        if(postType == "photo") {

            // Create firebase storage reference
            val firebaseStorage = FirebaseStorage.getInstance()

            // Returns a reference to our root directory called "storage reference"
            val storageRef = firebaseStorage.reference

            // Creates a reference inside the "postPhoto" directory
            val imageRef = storageRef.child("postPhoto/${mediaUri.lastPathSegment}.jpg")

            val sharedPreferences = lifecycleActivity?.getSharedPreferences(
                App.PREF_LOCATION,Context.MODE_PRIVATE)


            val uploadTask = imageRef.putFile(mediaUri) // Creates file in firebase storage

            // Observe the upload task
            uploadTask.addOnSuccessListener {
                // On a successful putFile the metadata and its reference are expected; the !!
                // throws if either is absent.
                val downloadURLTask = it.metadata!!.reference!!.downloadUrl

                downloadURLTask.addOnSuccessListener { uri ->

                    var token = context?.getSharedPreferences(App.PREF_KEY_USER_TOKEN, Context.MODE_PRIVATE)?.getString("token", "")

                    // Without a cached token the post is written only after the instance ID call
                    // returns; if that call fails, nothing is written and goHome is never reached.
                    if (token.isNullOrEmpty()) {

                        FirebaseInstanceId.getInstance().instanceId
                            .addOnCompleteListener(OnCompleteListener { task ->
                                if (!task.isSuccessful) {
                                    return@OnCompleteListener
                                }

                                // Get new Instance ID token
                                token = task.result?.token.toString()

                                // The token is cached in a separate preferences file named by
                                // PREF_KEY_USER_TOKEN, under the key "token".
                                context?.getSharedPreferences(App.PREF_KEY_USER_TOKEN, Context.MODE_PRIVATE)
                                    ?.edit()
                                    ?.putString("token", token)
                                    ?.apply()

                                var imageUrl = uri.toString() // Turn our uri to a string.


                                // HashMap
                                val dataMap = HashMap<String, Any>()
                                // currentUser was checked in submitPost, but this runs after async
                                // uploads, so a sign-out in between makes the !! throw.
                                dataMap["profileId"] = FirebaseAuth.getInstance().currentUser!!.uid
                                dataMap["imageUrl"] = imageUrl
                                dataMap["caption"] = etCaption.text.toString()
                                dataMap["likes"] = 0
                                dataMap["type"] = "photo"

                                // USER PERSONAL INFO
                                dataMap["profileImageUrl"] = sharedPreferences?.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString().trim()
                                dataMap["firstName"] = sharedPreferences?.getString(App.PREF_KEY_FIRSTNAME, "").toString().trim()
                                dataMap["lastName"] = sharedPreferences?.getString(App.PREF_KEY_LASTNAME, "").toString().trim()
                                dataMap["userName"] = sharedPreferences?.getString(App.PREF_KEY_USERNAME, "").toString().trim()

                                //Token
                                dataMap["receiverToken"] = token.toString().trim()

                                // The timestamp is filled in by Firestore on the server, so the
                                // device clock plays no part.
                                dataMap["postDate"] = FieldValue.serverTimestamp()


                                // create a new post document in firebase
                                FirebaseFirestore.getInstance().collection("post")
                                    .document()
                                    .set(
                                        dataMap)
                                    .addOnSuccessListener {
                                        // goHome hides the progress bar; a failure hides it too
                                        // and says so.
                                        goHome()
                                    }
                                    .addOnFailureListener { e ->
                                        Log.d("BUTTER", "Error updating document", e)
                                        uploadFailed()
                                    }


                            })
                    } else {

                        token = context?.getSharedPreferences(
                            App.PREF_KEY_USER_TOKEN, Context.MODE_PRIVATE
                        )?.getString("token", "").toString()

                        var imageUrl = uri.toString() // Turn our uri to a string.


                        // HashMap
                        val dataMap = HashMap<String, Any>()
                        dataMap["profileId"] = FirebaseAuth.getInstance().currentUser!!.uid
                        dataMap["imageUrl"] = imageUrl
                        dataMap["caption"] = etCaption.text.toString()
                        dataMap["likes"] = 0

                        // USER PERSONAL INFO
                        dataMap["profileImageUrl"] = sharedPreferences?.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString().trim()
                        dataMap["firstName"] = sharedPreferences?.getString(App.PREF_KEY_FIRSTNAME, "").toString().trim()
                        dataMap["lastName"] = sharedPreferences?.getString(App.PREF_KEY_LASTNAME, "").toString().trim()
                        dataMap["userName"] = sharedPreferences?.getString(App.PREF_KEY_USERNAME, "").toString().trim()

                        //Token
                        dataMap["receiverToken"] = token.toString().trim()

                        dataMap["postDate"] = FieldValue.serverTimestamp()
                        dataMap["type"] = "photo"


                        // create a new post document in firebase
                        FirebaseFirestore.getInstance().collection("post")
                            .document()
                            .set(
                                dataMap)
                            .addOnSuccessListener {
                                // The caption is cleared only on the cached-token path; the other
                                // path keeps the text.
                                etCaption.setText("")
                                goHome()
                            }
                            .addOnFailureListener { e ->
                                uploadFailed()
                            }
                    }






                }.addOnFailureListener { uploadFailed() }
            }.addOnFailureListener { uploadFailed() }
        } else {
            // Create firebase storage reference
            val firebaseStorage = FirebaseStorage.getInstance()

            // Returns a reference to our root directory called "storage reference"
            val storageRef = firebaseStorage.reference

            // Creates a reference inside the "postVideo" directory; the media-store id alone
            // repeats across devices, so the poster's uid comes first.
            val videoRef = storageRef.child("postVideo/${FirebaseAuth.getInstance().currentUser!!.uid}_${mediaUri.lastPathSegment}.mp4")


            val sharedPreferences = lifecycleActivity?.getSharedPreferences(
                App.PREF_LOCATION,Context.MODE_PRIVATE)


            val uploadTask = videoRef.putFile(mediaUri) // Creates file in firebase storage

            // Observe the upload task
            uploadTask.addOnSuccessListener {
                val downloadURLTask = it.metadata!!.reference!!.downloadUrl

                downloadURLTask.addOnSuccessListener { uri ->

                    var token = context?.getSharedPreferences(App.PREF_KEY_USER_TOKEN, Context.MODE_PRIVATE)?.getString("token", "")

                    if (token.isNullOrEmpty()) {

                        FirebaseInstanceId.getInstance().instanceId
                            .addOnCompleteListener(OnCompleteListener { task ->
                                if (!task.isSuccessful) {
                                    return@OnCompleteListener
                                }

                                // Get new Instance ID token
                                token = task.result?.token.toString()

                                context?.getSharedPreferences(App.PREF_KEY_USER_TOKEN, Context.MODE_PRIVATE)
                                    ?.edit()
                                    ?.putString("token", token)
                                    ?.apply()

                                var imageUrl = uri.toString() // Turn our uri to a string.


                                // HashMap
                                val dataMap = HashMap<String, Any>()
                                dataMap["profileId"] = FirebaseAuth.getInstance().currentUser!!.uid
                                // In the video branch the imageUrl field holds the video's
                                // download URL.
                                dataMap["imageUrl"] = imageUrl
                                dataMap["caption"] = etCaption.text.toString()
                                dataMap["likes"] = 0

                                // USER PERSONAL INFO
                                dataMap["profileImageUrl"] = sharedPreferences?.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString().trim()
                                dataMap["firstName"] = sharedPreferences?.getString(App.PREF_KEY_FIRSTNAME, "").toString().trim()
                                dataMap["lastName"] = sharedPreferences?.getString(App.PREF_KEY_LASTNAME, "").toString().trim()
                                dataMap["userName"] = sharedPreferences?.getString(App.PREF_KEY_USERNAME, "").toString().trim()

                                //Token
                                dataMap["receiverToken"] = token.toString().trim()

                                dataMap["postDate"] = FieldValue.serverTimestamp()
                                dataMap["type"] = "video"


                                // create a new post document in firebase
                                FirebaseFirestore.getInstance().collection("post")
                                    .document()
                                    .set(
                                        dataMap)
                                    .addOnSuccessListener {
                                        goHome()
                                    }
                                    .addOnFailureListener { e ->
                                        Log.d("BUTTER", "Error updating document", e)
                                        uploadFailed()
                                    }


                            })
                    } else {

                        token = context?.getSharedPreferences(
                            App.PREF_KEY_USER_TOKEN, Context.MODE_PRIVATE
                        )?.getString("token", "").toString()

                        var imageUrl = uri.toString() // Turn our uri to a string.


                        // HashMap
                        val dataMap = HashMap<String, Any>()
                        dataMap["profileId"] = FirebaseAuth.getInstance().currentUser!!.uid
                        dataMap["imageUrl"] = imageUrl
                        dataMap["caption"] = etCaption.text.toString()
                        dataMap["likes"] = 0

                        // USER PERSONAL INFO
                        dataMap["profileImageUrl"] = sharedPreferences?.getString(App.PREF_KEY_PROFILE_PHOTO_URL, "").toString().trim()
                        dataMap["firstName"] = sharedPreferences?.getString(App.PREF_KEY_FIRSTNAME, "").toString().trim()
                        dataMap["lastName"] = sharedPreferences?.getString(App.PREF_KEY_LASTNAME, "").toString().trim()
                        dataMap["userName"] = sharedPreferences?.getString(App.PREF_KEY_USERNAME, "").toString().trim()

                        //Token
                        dataMap["receiverToken"] = token.toString().trim()

                        dataMap["postDate"] = FieldValue.serverTimestamp()
                        dataMap["type"] = "video"


                        // create a new post document in firebase
                        FirebaseFirestore.getInstance().collection("post")
                            .document()
                            .set(
                                dataMap)
                            .addOnSuccessListener {
                                etCaption.setText("")
                                goHome()
                            }
                            .addOnFailureListener { e ->
                                uploadFailed()
                            }
                    }






                }.addOnFailureListener { uploadFailed() }
            }.addOnFailureListener { uploadFailed() }

        }


    }


    /**
     * Shared by both upload branches as the success step after the post document is written.
     */
    fun goHome(){
        pbLoading.visibility = View.GONE

        MainActivity.navigateToHomeAndRefresh()

    }

    /**
     * Shared by both upload branches when the file upload, its download URL or the post document
     * fails; the post stays on screen to be sent again.
     */
    private fun uploadFailed() {
        pbLoading.visibility = View.GONE
        Toast.makeText(context, "Upload failed, please try again", Toast.LENGTH_LONG).show()
    }

    // On a dialog, we need to use the builder class and attach some listeners
    private fun showMissingDataDialog(){
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())

        builder.setTitle("Post incomplete")
        builder.setMessage("Please add both a photo and caption to post!")
        builder.setPositiveButton("OK",
            DialogInterface.OnClickListener { dialog, id ->

            })


        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * OK sends the user to ProfileSettingsActivity to fill in the missing fields.
     */
    private fun showIncompleteProfileDialog(){
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())

        builder.setTitle("Your profile is incomplete")
        builder.setMessage("Please update your photo and information to post to EveryWaver!")
        builder.setPositiveButton("OK",
            DialogInterface.OnClickListener { dialog, id ->
                lifecycleActivity?.startActivity(Intent(context, ProfileSettingsActivity::class.java))
            })


        val dialog: AlertDialog = builder.create()
        dialog.show()
    }



}
