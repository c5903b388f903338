/*
 * Stand-in for Firestore's EventListener under the app's obfuscated name (e_2): a(value, error)
 * = onEvent, called on the main thread with a snapshot (d_2 for a document, r for a query) or an
 * error.
 */
package com.google.firebase.firestore;

public interface e_2<T> {

    void a(T value, j error);
}
