// Stand-in for Cloud Storage's StorageMetadata: only the reference of the stored object. Not the
// real class.
package com.google.firebase.storage;

public class StorageMetadata {
    private final StorageReference reference;

    StorageMetadata(StorageReference reference) {
        this.reference = reference;
    }

    public StorageReference getReference() {
        return reference;
    }
}
