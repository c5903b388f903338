/*
 * Stand-in for Firestore's DocumentReference under the app's obfuscated name (c_2): c() = getId,
 * a(Map) = update (dotted keys set nested fields; fails when the document does not exist),
 * d() = get; b(Object) = set and a(e_2) = addSnapshotListener for the missing chat classes.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;

public class c_2 {

    final i firestore;
    final String path;

    c_2(i firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** getId */
    public String c() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** update(Map) */
    public Task<Void> a(Map<String, Object> fields) {
        return firestore.store.commitTask(Collections.singletonList(MemoryStore.Write.update(path, fields)));
    }

    /** set(Object): replaces the whole document */
    public Task<Void> b(Object data) {
        return firestore.store.commitTask(Collections.singletonList(MemoryStore.Write.set(path, ObjectMapper.toMap(data))));
    }

    /** get */
    public Task<d_2> d() {
        // The task here is already complete with the store's current copy, unlike Firestore, whose
        // get() completes later after reading from the server or cache.
        return com.google.android.gms.tasks.Tasks.forResult(firestore.store.readDocument(this));
    }

    /** addSnapshotListener */
    public n a(e_2<d_2> listener) {
        return firestore.store.watchDocument(this, listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof c_2 && ((c_2) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
