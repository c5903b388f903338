/*
 * Stand-in for Firebase Auth's FirebaseUser, under the obfuscated member names the project calls:
 * a() = getUid, b() = isAnonymous.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final boolean anonymous;

    FirebaseUser(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    /** getUid */
    public String a() {
        return uid;
    }

    /** isAnonymous */
    public boolean b() {
        return anonymous;
    }
}
