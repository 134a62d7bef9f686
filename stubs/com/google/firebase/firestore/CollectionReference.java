/*
 * Plain stand-in for a Cloud Firestore collection (Firebase is not served): it names its documents.
 */
package com.google.firebase.firestore;

public class CollectionReference {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        // Any string is joined here without checks; Firestore rejects a null or malformed document
        // path.
        return new DocumentReference(path + "/" + documentPath);
    }
}
