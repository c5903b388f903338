/*
 * Stand-in for FirebaseFirestore under the app's obfuscated name (i): a() = getInstance,
 * a(path) = collection, b(path) = document, c() = batch. Firestore is a server; here it is a
 * small working in-memory store (MemoryStore) shared by the process, so what the chat writes is
 * read back and reaches its snapshot listeners.
 */
package com.google.firebase.firestore;

public class i {

    private static i instance;

    final MemoryStore store = new MemoryStore(this);

    private i() {
    }

    /** getInstance */
    public static synchronized i a() {
        // No FirebaseApp is needed here, unlike Firestore, whose getInstance fails when the
        // default app has not been initialized.
        if (instance == null) {
            instance = new i();
        }
        return instance;
    }

    /** collection(path): the path has an odd number of segments */
    public b a(String collectionPath) {
        String path = MemoryStore.normalize(collectionPath);
        if (path.split("/").length % 2 != 1) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but "
                    + collectionPath + " has " + path.split("/").length);
        }
        return new b(this, path);
    }

    /** document(path): the path has an even number of segments */
    public c_2 b(String documentPath) {
        String path = MemoryStore.normalize(documentPath);
        if (path.split("/").length % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but "
                    + documentPath + " has " + path.split("/").length);
        }
        return new c_2(this, path);
    }

    /** batch */
    public y c() {
        return new y(this);
    }
}
