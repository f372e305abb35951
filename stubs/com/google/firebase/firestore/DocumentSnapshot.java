// Stand-in for Cloud Firestore com.google.firebase.firestore.DocumentSnapshot (a copy of the fields when read).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> fields;

    DocumentSnapshot(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return fields != null;
    }

    /** Null when the document does not exist. */
    public Map<String, Object> getData() {
        return fields;
    }

    /** Null when the document does not exist; otherwise a new valueType made by its no-argument constructor. */
    public <T> T toObject(Class<T> valueType) {
        return fields == null ? null : CustomClassMapper.convertToCustomClass(fields, valueType);
    }
}
