// Stand-in for Firebase Authentication's UserProfileChangeRequest: only the photo Uri the code
// sets. Not the real class.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {
    private final Uri photoUri;

    private UserProfileChangeRequest(Uri photoUri) {
        this.photoUri = photoUri;
    }

    Uri getPhotoUri() {
        return photoUri;
    }

    public static class Builder {
        private Uri photoUri;

        public Builder setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(photoUri);
        }
    }
}
