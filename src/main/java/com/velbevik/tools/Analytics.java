/*
 * Static helpers that report app events to Crashlytics Answers and record non-fatal exceptions
 * with Crashlytics. Each method builds one event from its arguments and sends it right away;
 * logLogin sends two. logTransportView and logActivityView share one content-view helper. The
 * class keeps no state, so calls can come in any order.
 */
package com.velbevik.tools;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;

public final class Analytics {
    public static void logDownload(String mediaType, boolean purchased, boolean includedInGuide, Context context, String identifier) {
        boolean onlineNow = AppUtils.isOnline(context);
        Answers.getInstance().logCustom(new CustomEvent("Download process")
                .putCustomAttribute("Media type", mediaType)
                .putCustomAttribute("success", purchased ? "true" : "false")
                .putCustomAttribute("canceled", !includedInGuide ? "true" : "false")
                .putCustomAttribute("online", onlineNow ? "true" : "false"));

        // A non-fatal exception is recorded only when all three hold: the download did not
        // succeed, includedInGuide is true and the online check passed. For example,
        // purchased=false, includedInGuide=true and online=true records "Error Downloading-" plus
        // the media type, "-" and the identifier. A failure while offline or with includedInGuide
        // false produces only the custom event.
        if (!purchased && includedInGuide && onlineNow) {
            Crashlytics.logException(new Throwable("Error Downloading-" + mediaType + "-" + identifier));
        }
    }

    /**
     * Each call is counted twice: once as a standard login event with method and success, and once
     * as a custom "login" event that also carries the response code.
     */
    public static void logLogin(String method, boolean success, int responseCode) {
        Answers answers = Answers.getInstance();
        answers.logLogin(new LoginEvent()
                .putMethod(method)
                .putSuccess(success));

        answers.logCustom(new CustomEvent("login")
                .putCustomAttribute("method", method)
                .putCustomAttribute("response_code", responseCode));
    }

    public static void logResetPassword(int responseCode) {
        Answers.getInstance().logCustom(new CustomEvent("Reset password")
                .putCustomAttribute("response_code", responseCode));
    }

    public static void logTransportView(String transportName) {
        logContentView2("Transport", "view", transportName);
    }

    /**
     * This is the only content-view path; it is shared by the transport and activity loggers, and
     * both pass "view" as the content type.
     */
    private static void logContentView2(String contentName, String contentType, String contentId) {
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName(contentName)
                .putContentType(contentType)
                .putContentId(contentId));
    }

    public static void logUserAction(String action) {
        Answers.getInstance().logCustom(new CustomEvent("User action")
                .putCustomAttribute("action", action));
    }

    public static void logActivityView(String activityName) {
        logContentView2("Activity", "view", activityName);
    }

    public static void logProviderInstall(int status) {
        Answers.getInstance().logCustom(new CustomEvent("provider_install")
                .putCustomAttribute("response", status));
    }

    public static void logException(Throwable throwable) {
        // A null throwable is dropped and nothing is sent.
        if (throwable == null) return;
        Crashlytics.logException(throwable);
    }

    public static void logPurchase2(String itemId, boolean success) {
        Answers.getInstance().logPurchase(new PurchaseEvent()
                .putItemId(itemId)
                .putSuccess(success));
    }
}
