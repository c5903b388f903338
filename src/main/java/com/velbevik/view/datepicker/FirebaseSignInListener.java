/*
 * Forwards a finished Firebase sign-in task, successful or not, to
 * FirebaseTokenCallback.handleSignInResult together with the activity captured when the listener
 * was created; it adds no logic of its own.
 */
package com.velbevik.view.datepicker;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.velbevik.view.BaseMtripActivity;

/**
 * Hands the end of the chat sign-in with a custom token to FirebaseTokenCallback, which
 * subscribes the user to its push topic or shows the error.
 */
final class FirebaseSignInListener implements OnCompleteListener<AuthResult> {

    private final BaseMtripActivity activity;

    FirebaseSignInListener(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(@NonNull Task<AuthResult> task) {
        FirebaseTokenCallback.handleSignInResult(activity, task);
    }
}
