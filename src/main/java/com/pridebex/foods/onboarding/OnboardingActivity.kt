/*
 * Reads the two fields, runs a Firebase Auth create-account or sign-in task chosen by which button
 * was tapped, and handles both outcomes in one completion listener. Empty input stops before any
 * network call, a failure shows a toast and keeps the screen, and a success opens the next screen
 * and finishes this one.
 */
package com.pridebex.foods.onboarding

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.pridebex.foods.R
import com.pridebex.foods.main.MainActivity
import com.pridebex.foods.profile.ProfileSettingsActivity
import com.google.firebase.auth.FirebaseAuth

/**
 * Email and password sign-in. A new account goes on to the profile settings; a log-in starts the main
 * screen anew, whose start-up sync loads the account.
 */
class OnboardingActivity : AppCompatActivity() {
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        findViewById<Button>(R.id.btnLogIn).setOnClickListener { signIn(false) }
        findViewById<Button>(R.id.btnCreateAccount).setOnClickListener { signIn(true) }
    }

    private fun signIn(newAccount: Boolean) {
        // The email is trimmed but the password is taken as typed, so spaces inside or around it
        // count.
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString()
        // Both fields must be non-empty, and an email of only spaces counts as empty after the
        // trim.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter your email and password", Toast.LENGTH_LONG).show()
            return
        }
        val auth = FirebaseAuth.getInstance()
        val task = if (newAccount) auth.createUserWithEmailAndPassword(email, password)
        else auth.signInWithEmailAndPassword(email, password)
        task.addOnCompleteListener { result ->
            if (!result.isSuccessful) {
                // Falls back to a fixed text when the task has no exception message.
                Toast.makeText(this, result.exception?.message ?: "Sign-in failed", Toast.LENGTH_LONG).show()
            } else {
                // Only the log-in path clears the task, so the main screen starts as the only
                // activity in it.
                if (newAccount) startActivity(Intent(this, ProfileSettingsActivity::class.java))
                else startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        }
    }
}
