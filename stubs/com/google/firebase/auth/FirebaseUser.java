// Stand-in for Firebase Authentication's FirebaseUser: the signed-in account of the on-device
// FirebaseAuth stand-in. Not the real class.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;

    FirebaseUser(FirebaseAuth auth, String uid, String email) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Keeps the profile photo Uri with the account. */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        auth.savePhotoUri(uid, request.getPhotoUri());
        return Tasks.forResult(null);
    }
}
