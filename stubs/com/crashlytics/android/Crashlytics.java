/*
 * Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android.Crashlytics), which is
 * not served. Nothing is sent anywhere: every call is written to the Android log. Written from the
 * app's callers; only the members they use.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    static final String TAG = "Crashlytics";

    /**
     * Here the throwable only goes to the Android log; Crashlytics itself records it as a
     * non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal: " + throwable, throwable);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, "key " + key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user " + identifier);
    }
}
