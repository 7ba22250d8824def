// Stand-in for Cloud Storage's OnProgressListener: told about an upload's progress (the
// FirebaseStorage stand-in reports once, when the copy is done). Not the real interface.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
