/*
 * Stand-in for Firebase Auth's AuthResult (only androidx builds of Firebase are served): the
 * result of FirebaseAuth's custom-token sign-in.
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
