/*
 * Stand-in for Firebase Auth (only androidx builds are served; the app calls it under obfuscated
 * names: a(token) = signInWithCustomToken). No sign-in server here: a custom token is accepted
 * when it is JWT-shaped (header.payload.signature, Base64url) and its payload names the user in
 * "uid"; the signature is not checked. The signed-in user is kept for the process.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            // Unlike the library, this needs no initialised default FirebaseApp first.
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** signInWithCustomToken */
    public Task<AuthResult> a(String customToken) {
        final String uid = readUid(customToken);
        if (uid == null || uid.isEmpty()) {
            return Tasks.forException(new FirebaseException("The custom token format is incorrect. Please check the documentation."));
        }
        final FirebaseUser user = new FirebaseUser(uid, false);
        synchronized (this) {
            currentUser = user;
        }
        // The task is already complete on return, with the user already current, whereas the
        // library completes it only after a server round trip.
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private static String readUid(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            return claims.optString("uid", null);
        } catch (Exception e) {
            return null;
        }
    }
}
