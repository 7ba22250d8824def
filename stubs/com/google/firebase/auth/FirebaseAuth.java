// Stand-in for Firebase Authentication (sign-in service): email/password accounts and the
// signed-in user are kept on the device, in a SharedPreferences file of this stand-in's own.
// Not the real client; there is no server.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {
    private static final String PREFS = "firebase_auth_standin";
    private static final String KEY_CURRENT = "current_uid";

    private static FirebaseAuth instance;
    private static Application instanceApp;

    private final SharedPreferences prefs;

    private FirebaseAuth(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** One per Application, so each Robolectric test starts with its own (empty) prefs. */
    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseAuth(app);
            instanceApp = app;
        }
        return instance;
    }

    /** Creates the account and signs it in; fails for an empty, badly formatted or taken email or a short password. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return Tasks.forException(new Exception("The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new Exception("The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        String key = key(email);
        if (prefs.contains("uid:" + key)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        prefs.edit()
                .putString("uid:" + key, uid)
                .putString("password:" + key, hash(password))
                .putString("email:" + uid, email.trim())
                .putString(KEY_CURRENT, uid)
                .apply();
        return Tasks.forResult(new AuthResult(getCurrentUser()));
    }

    /** Signs in; fails for an unknown email or a wrong password. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        String key = key(email);
        String uid = prefs.getString("uid:" + key, null);
        if (uid == null) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        if (!hash(password).equals(prefs.getString("password:" + key, null))) {
            return Tasks.forException(new Exception("The password is invalid."));
        }
        prefs.edit().putString(KEY_CURRENT, uid).apply();
        return Tasks.forResult(new AuthResult(getCurrentUser()));
    }

    public void signOut() {
        prefs.edit().remove(KEY_CURRENT).apply();
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        String uid = getUid();
        return uid == null ? null : new FirebaseUser(uid, prefs.getString("email:" + uid, null));
    }

    /** The signed-in user's uid, or null. */
    public String getUid() {
        return prefs.getString(KEY_CURRENT, null);
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
