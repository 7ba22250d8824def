/*
 * Lets a signed-in user submit a video link for review by writing it to the Firestore
 * featuredPosts collection, and points signed-out users to onboarding. The claim button passes
 * non-empty input to verifyPromoCode, which branches on FirebaseAuth's current user. A successful
 * write shows a confirmation whose OK closes the host activity; with no user, a dialog offers
 * OnboardingActivity. updateAccount marks the account in shared preferences, and claimCode writes
 * a post under a generated document id.
 */
package com.pridebex.foods.tools.products

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import com.pridebex.foods.BaseFragment
import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.onboarding.OnboardingActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class AddProductsFragment : BaseFragment(){

    lateinit var btnClaim: Button
    lateinit var etCode: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getLifecycleActivity()?.setTitle("Add Products")

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_ambassador, container, false) as RelativeLayout


        btnClaim = view.findViewById(R.id.btnClaimCode)
        etCode = view.findViewById(R.id.etPromoCode)

        btnClaim.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Only an empty field is ignored; text made only of spaces still passes and is
                // submitted.
                if(etCode.text.toString().length != 0) {
                    verifyPromoCode()
                }
            }

        })
        return view

    }

    /**
     * Stores account value 2 and type SPIN in the app's shared preferences.
     * ProgressLogActivity.showInterstitial shows its ad only when that value is 0, so after this
     * call it finishes without an ad. commit() writes synchronously, so the values are stored
     * before this method returns.
     */
    fun updateAccount (){
        val prefs = requireContext().getSharedPreferences(
            App.PREF_LOCATION,
            Context.MODE_PRIVATE
        )
        val edit = prefs.edit()
        edit.putInt(App.PREF_KEY_ACCOUNT_VALUE, 2)
        edit.putString(App.PREF_KEY_ACCOUNT_TYPE, "SPIN")
        edit.commit()

    }

    fun claimCode(){
        val code = hashMapOf(
            "videoUrl" to etCode.text.toString()
        )

        val user = FirebaseAuth.getInstance().currentUser?.uid.toString()
        code["profileId"] = user

        FirebaseFirestore.getInstance().collection("featuredPosts").document()
            .set(code as Map<String, Any>)
            .addOnSuccessListener {
                getLifecycleActivity()?.finish()
            }

    }

    fun verifyPromoCode() {

        var firestore = FirebaseFirestore.getInstance()
        var mAuth = FirebaseAuth.getInstance()
        if (mAuth.currentUser != null) {
            val userCode = hashMapOf(
                "profileId" to FirebaseAuth.getInstance().currentUser?.uid,
                "videoUrl" to etCode.text.toString()

            )


            firestore.collection("featuredPosts").add(userCode)
                .addOnSuccessListener { task ->

                    // Nothing is shown once the user has left the screen.
                    val ctx = context ?: return@addOnSuccessListener
                    val returnBuild = AlertDialog.Builder(ctx)
                    returnBuild.setTitle("Post submitted for review")
                    returnBuild.setMessage("Thank you for your submission. You will be notified if your video is approved!")
                    returnBuild.setPositiveButton("OK",
                        DialogInterface.OnClickListener { dialog, id ->


                            getLifecycleActivity()?.finish()


                        })
                    returnBuild.show()

                }
                .addOnFailureListener { task ->

                }
        }else{
            // Cancelling is turned off, so this dialog closes only through OK, which opens
            // OnboardingActivity over this screen without finishing it, or through Not Now, which
            // does nothing else.
            val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
            builder.setMessage("Log in or create an account to get featured on our social media!").setTitle("Account Required")

            //Performing action on button click
            builder.setCancelable(false)
                .setPositiveButton("OK",
                    DialogInterface.OnClickListener { dialog, id ->


                        val intent = Intent(context, OnboardingActivity::class.java)
                        getLifecycleActivity()?.startActivity(intent)

                    })
                .setNegativeButton("Not Now",
                    DialogInterface.OnClickListener { dialog, id ->

                    })
            //Creating dialog box
            val alert: AlertDialog = builder.create()

            alert.show()

        }


    }


}
