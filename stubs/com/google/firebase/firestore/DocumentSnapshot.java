/*
 * Plain stand-in for a Cloud Firestore document snapshot (Firebase is not served): the fields of one document,
 * or null when the document does not exist. The stand-in database never hands one out.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    public DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Object get(String field) {
        // This looks up the literal key, whereas Firestore reads a dotted field name as a nested
        // field path.
        return data == null ? null : data.get(field);
    }
}
