// Stand-in for Cloud Firestore com.google.firebase.firestore.FirebaseFirestore: an in-process document store shared
// by the whole process (no server, nothing written to disk). Every returned task is already complete.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** collection path -> (document id -> fields), sorted by id as Firestore orders by document id. */
    final Map<String, TreeMap<String, Map<String, Object>>> collections = new TreeMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** path: a collection path such as "users" or "users/uid/routes". */
    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }
}
