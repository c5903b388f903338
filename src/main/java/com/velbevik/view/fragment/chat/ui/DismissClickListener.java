/*
 * Closes the given chat fragment by calling its dismiss method whenever the bound view is clicked.
 */
package com.velbevik.view.fragment.chat.ui;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private final ChatFragment chatFragment;

    public DismissClickListener(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void onClick(View v) {
        chatFragment.dismiss();
    }
}
