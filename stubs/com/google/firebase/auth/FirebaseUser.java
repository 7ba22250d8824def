// Stand-in for Firebase Authentication's FirebaseUser: the signed-in account of the on-device
// FirebaseAuth stand-in. Not the real class.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Succeeds; nothing reads the profile photo back from the account. */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return Tasks.forResult(null);
    }
}
