/*
 * Plain stand-in for Cloud Firestore (Firebase is not served): there is no remote database, so every document read
 * fails (see DocumentReference.get) and the app keeps its stored values.
 */
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        // Any string is accepted here; Firestore rejects a null path or one that names a document.
        return new CollectionReference(collectionPath);
    }
}
