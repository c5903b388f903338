/*
 * Handles the landing dialog's login button: it asks the enclosing parent fragment, or failing
 * that the host activity, to start login when either implements LoginDialogListener, then
 * dismisses the dialog.
 */
package com.velbevik.view.web;

import android.view.View;

final class GoLoginClickListener implements View.OnClickListener {
    private final LandingDialogFragment landingDialog;

    public GoLoginClickListener(LandingDialogFragment landingDialog) {
        this.landingDialog = landingDialog;
    }

    @Override
    public final void onClick(View v) {
        // The parent fragment takes precedence; if neither implements the listener, the dialog is
        // only dismissed.
        if (landingDialog.getParentFragment() instanceof LandingDialogFragment.LoginDialogListener) {
            ((LandingDialogFragment.LoginDialogListener) landingDialog.getParentFragment()).onLoginRequested();
        } else if (landingDialog.getActivity() instanceof LandingDialogFragment.LoginDialogListener) {
            ((LandingDialogFragment.LoginDialogListener) landingDialog.getActivity()).onLoginRequested();
        }

        landingDialog.dismiss();
    }
}
