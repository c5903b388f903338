/*
 * Runnable that shows a license error dialog over the given activity, its message built from a
 * string resource followed by a fixed code in parentheses.
 */
package com.velbevik;

import android.support.v4.app.FragmentActivity;

import com.lybianspider.guide.libya.R;

final class LicenseErrorRunnable implements Runnable {

    private final FragmentActivity activity;

    private final int errorCode;

    public LicenseErrorRunnable(FragmentActivity activity) {
        this.activity = activity;
        // Always 15; no constructor takes another code, so the message always ends with " (15)".
        this.errorCode = 15;
    }

    @Override
    public final void run() {
        FragmentActivity activity = this.activity;
        int code = this.errorCode;
        // The contact address fills the resource string's placeholder; the same message text is
        // passed twice to showOkDialog.
        String message = activity.getString(R.string.License_error___Please_contact_STRING, "contact@company.example") + " (" + code + ")";
        AppNavigator.showOkDialog(activity.getSupportFragmentManager(),
                activity.getString(R.string.Contact_us),
                activity.getString(R.string.try_again),
                message,
                9382,
                message);
    }
}
