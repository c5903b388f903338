/*
 * Send-button click handler. It gives the field's text and the stored notify code to the parent
 * fragment if it implements UserMessageListener, otherwise to the activity, and then closes the
 * dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;
import android.widget.EditText;

final class UserMessageSendListener implements View.OnClickListener {
    private final UserMessageDialog fragment;
    private final EditText editText;

    public UserMessageSendListener(UserMessageDialog userMessageDialog, EditText editText) {
        this.fragment = userMessageDialog;
        this.editText = editText;
    }

    @Override
    public final void onClick(View v) {
        // The parent fragment takes priority over the activity; at most one of them is notified.
        if (this.fragment.getParentFragment() instanceof UserMessageDialog.UserMessageListener) {
            ((UserMessageDialog.UserMessageListener) this.fragment.getParentFragment()).onMessageSubmitted(this.editText.getText().toString(), this.fragment.getArguments().getInt("facebook-session"));
        } else if (this.fragment.getActivity() instanceof UserMessageDialog.UserMessageListener) {
            ((UserMessageDialog.UserMessageListener) this.fragment.getActivity()).onMessageSubmitted(this.editText.getText().toString(), this.fragment.getArguments().getInt("facebook-session"));
        }
        // The dialog closes even when no listener was found, and in that case the text is dropped.
        this.fragment.dismiss();
    }
}
