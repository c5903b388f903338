/*
 * Stand-in for Firestore's CollectionReference (its obfuscated name is not used by the project's
 * own files; b here), a Query over one collection: a(id) = document, a(Object) = add (a new
 * document with a generated 20-character id).
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Collections;

public class b extends q {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    b(i firestore, String collectionPath) {
        super(firestore, collectionPath, Collections.<String>emptyList(), Collections.emptyList(), null, false);
    }

    /** document(id) */
    public c_2 a(String documentId) {
        // An id that contains '/' throws here, unlike Firestore, whose document(path) also accepts
        // a relative path with an even number of further segments.
        if (documentId == null || documentId.isEmpty() || documentId.contains("/")) {
            throw new IllegalArgumentException("Invalid document id: " + documentId);
        }
        return new c_2(firestore, collectionPath + "/" + documentId);
    }

    /** add: writes data as a new document and gives its reference */
    public Task<c_2> a(Object data) {
        if (data == null) {
            throw new NullPointerException("Provided data must not be null.");
        }
        StringBuilder id = new StringBuilder(20);
        for (int k = 0; k < 20; k++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        final c_2 reference = a(id.toString());
        Task<Void> write = reference.b(data);
        if (!write.isSuccessful()) {
            return Tasks.forException(write.getException());
        }
        return Tasks.forResult(reference);
    }
}
