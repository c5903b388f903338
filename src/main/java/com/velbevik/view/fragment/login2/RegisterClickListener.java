/*
 * Opens the registration dialog on the sign-in dialog's activity after calling isValid with a
 * "Create Profile" label, then closes the sign-in dialog.
 */
package com.velbevik.view.fragment.login2;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;

final class RegisterClickListener implements View.OnClickListener {

    private final LoginGuideDialog dialog;

    public RegisterClickListener(LoginGuideDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ((BaseMtripActivity) dialog.getActivity()).isValid("Container", "Create Profile", "Sign In");
        RegisterGuideDialog.showRegisterDialog(dialog.getActivity().getSupportFragmentManager());
        // dismiss() does not trigger onCancel, so the host activity stays open for the
        // registration dialog.
        dialog.dismiss();
    }
}
