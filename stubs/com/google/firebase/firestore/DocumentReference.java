/*
 * Plain stand-in for a Cloud Firestore document (Firebase is not served): get() is a task that has already failed,
 * as there is no remote database.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forException(new Exception("stand-in: no remote database, " + path + " not read"));
    }
}
