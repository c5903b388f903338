/*
 * Stand-in for Firestore's ListenerRegistration under the app's obfuscated name (n): a() = remove,
 * after which the listener gets no more events.
 */
package com.google.firebase.firestore;

public interface n {

    void a();
}
