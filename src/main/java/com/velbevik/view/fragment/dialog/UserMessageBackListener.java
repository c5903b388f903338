/*
 * Back-button click handler that closes the user-message dialog without sending the text.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class UserMessageBackListener implements View.OnClickListener {
    private final UserMessageDialog fragment;

    public UserMessageBackListener(UserMessageDialog userMessageDialog) {
        this.fragment = userMessageDialog;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.dismiss();
    }
}
