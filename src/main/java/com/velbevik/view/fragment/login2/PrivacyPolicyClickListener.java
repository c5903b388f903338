/*
 * Opens the app's terms and privacy policy page in a WebViewDialog when the registration dialog's
 * policy text is tapped. The dialog is held only to reach its activity's support fragment manager
 * at click time.
 */
package com.velbevik.view.fragment.login2;

import android.view.View;

import com.velbevik.view.web.WebViewDialog;

final class PrivacyPolicyClickListener implements View.OnClickListener {
    private final RegisterGuideDialog dialog;

    public PrivacyPolicyClickListener(RegisterGuideDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        WebViewDialog.showWebView(
                dialog.getActivity().getSupportFragmentManager(),
                -1,
                "https://shop.example/pages/app-terms-condition-and-privacy-policy",
                true, false
        );
    }
}
