// Stand-in for Cloud Firestore com.google.firebase.firestore.DocumentReference.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.TreeMap;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return collectionPath + "/" + id;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(firestore, getPath() + "/" + path);
    }

    /** Replaces the document with the fields of data (a Map or an object mapped by its bean properties). */
    public Task<Void> set(Object data) {
        return write(data, false);
    }

    public Task<Void> set(Object data, SetOptions options) {
        return write(data, options.merge);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (firestore.collections) {
            Map<String, Map<String, Object>> collection = firestore.collections.get(collectionPath);
            Map<String, Object> fields = collection != null ? collection.get(id) : null;
            return Tasks.forResult(new DocumentSnapshot(id, fields != null ? CustomClassMapper.copy(fields) : null));
        }
    }

    public Task<Void> delete() {
        synchronized (firestore.collections) {
            Map<String, Map<String, Object>> collection = firestore.collections.get(collectionPath);
            if (collection != null) collection.remove(id);
        }
        return Tasks.forResult(null);
    }

    private Task<Void> write(Object data, boolean merge) {
        Map<String, Object> fields = CustomClassMapper.serializeDocument(data);
        synchronized (firestore.collections) {
            TreeMap<String, Map<String, Object>> collection = firestore.collections.get(collectionPath);
            if (collection == null) {
                collection = new TreeMap<>();
                firestore.collections.put(collectionPath, collection);
            }
            Map<String, Object> stored = collection.get(id);
            if (merge && stored != null) {
                CustomClassMapper.merge(stored, fields);
            } else {
                collection.put(id, fields);
            }
        }
        // Already complete, unlike Firestore, whose write task completes once the server accepts
        // the write.
        return Tasks.forResult(null);
    }
}
