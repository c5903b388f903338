/*
 * Stand-in for FirebaseFirestoreException under the app's obfuscated name (j): the error a
 * failed Firestore call or listener reports.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

/**
 * Holds only a message, unlike Firestore's exception, which also carries an error code.
 */
public class j extends FirebaseException {

    public j(String message) {
        super(message);
    }
}
