/*
 * Stand-in for Firestore's WriteBatch under the app's obfuscated name (y): a(ref, field, value) =
 * update, a() = commit; the writes are applied all together or, if one fails, not at all.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class y {

    private final i firestore;
    private final List<MemoryStore.Write> writes = new ArrayList<>();
    private boolean committed;

    y(i firestore) {
        this.firestore = firestore;
    }

    /** update(documentRef, field, value) */
    public y a(c_2 documentRef, String field, Object value) {
        checkOpen();
        writes.add(MemoryStore.Write.update(documentRef.path, Collections.singletonMap(field, value)));
        return this;
    }

    /** commit */
    public Task<Void> a() {
        checkOpen();
        committed = true;
        return firestore.store.commitTask(writes);
    }

    private void checkOpen() {
        if (committed) {
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        }
    }
}
