/*
 * Signs the current user into Firebase with a token from the app's backend. fetchAndLogin sends an
 * authenticated GET whose response arrives in this callback, and onResponse passes a non-empty
 * body to FirebaseAuth with a FirebaseSignInListener. handleSignInResult turns a finished Task
 * into either a messaging call with the user id or an error dialog. The held activity is checked
 * for null and finishing before any UI is shown.
 */
package com.velbevik.view.datepicker;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.model.UserInfo;
import com.velbevik.net.HttpFetcher;
import com.velbevik.network.http.HttpRequests;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Util;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

final class FirebaseTokenCallback implements Callback {
    final BaseMtripActivity activity;

    FirebaseTokenCallback(BaseMtripActivity activity) {
        this.activity = activity;
    }

    /**
     * The Basic header is the Base64 of the user's getText value in UTF-8; any failure building
     * the request, such as a missing user, is reported and no request is sent, so neither callback
     * method runs.
     */
    static void fetchAndLogin(BaseMtripActivity activity) {
        FirebaseTokenCallback callback = new FirebaseTokenCallback(activity);
        Context appCtx = activity.getApplicationContext();
        try {
            UserInfo user = AppSettings.getInstance(appCtx).getUser(appCtx);
            JSONObject headers = new JSONObject();
            String credentials = user.getText(appCtx);
            String encoded = Base64Util.encode(credentials.getBytes(StandardCharsets.UTF_8));
            headers.put("Authorization", "Basic " + encoded);
            headers.put("Content-Type", "application/json");
            String url = "https://api.travelapp.example/v1/travelers/firebase_auth_token";
            // An empty payload goes with the GET method.
            String payload = "";
            HttpRequests.sendAsync(url, payload, headers, "GET", callback, appCtx);
        } catch (Exception e) {
            AppUtils.reportException(e, false);
        }
    }

    @Override
    public final void onFailure(Call call, IOException iOException) {
        // Network failures are always reported; the error dialog appears only while the activity
        // is alive.
        AppUtils.reportException(iOException, false);
        if (activity != null && !activity.isFinishing()) {
            AppNavigator.showErrorDialogOnly(activity, iOException.getMessage());
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        String readBody = HttpFetcher.readBody(response);
        BaseMtripActivity baseMtripActivity = activity;
        FirebaseSignInListener listener = new FirebaseSignInListener(baseMtripActivity);
        // An empty body ends the flow silently: no sign-in is attempted and no error is shown.
        if (!CommonUtils.isEmpty(readBody)) {
            FirebaseAuth.getInstance().a(readBody).addOnCompleteListener(listener);
        }
    }

    /**
     * Outcomes are checked in order: success, then a failure carrying an exception whose message
     * is shown, then a failure without one, which gets the generic registration error string.
     */
    static void handleSignInResult(BaseMtripActivity activity, Task task) {
        if (activity != null && !activity.isFinishing()) {
            if (task.isSuccessful()) {
                Context applicationContext = activity.getApplicationContext();
                UserInfo user = AppSettings.getInstance(applicationContext).getUser(applicationContext);
                // A null stored user still counts as success; only the messaging call with the id
                // string is skipped.
                if (user != null) {
                    int id = user.id;
                    com.google.firebase.messaging.a_2.a().a(String.valueOf(id));
                }
                return;
            }
            Exception exception = task.getException();
            if (exception != null) {
                AppNavigator.showErrorDialogOnly(activity, exception.getMessage());
                return;
            }
            activity.showErrorMessage(R.string.An_error_occurred_during__registration);
        }
    }
}
