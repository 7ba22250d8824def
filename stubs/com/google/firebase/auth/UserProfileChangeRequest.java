// Stand-in for Firebase Authentication's UserProfileChangeRequest: the builder the code calls;
// the FirebaseUser stand-in keeps no profile. Not the real class.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {
    private UserProfileChangeRequest() {
    }

    public static class Builder {
        public Builder setPhotoUri(Uri photoUri) {
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest();
        }
    }
}
