/*
 * Shows the userName field of each snapshot in the fragment's userNameView. It returns early when
 * the fragment's isUserMissing check reports the snapshot or error as unusable.
 */
package com.velbevik.view.fragment.chat.ui;

import com.google.firebase.firestore.d_2;
import com.google.firebase.firestore.e_2;
import com.google.firebase.firestore.j;
import com.velbevik.tools.CommonUtils;

final class UserNameListener implements e_2 {

    final ChatFragment chatFragment;

    UserNameListener(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void a(Object tempSnapshot, j e) {
        d_2 snapshot = (d_2) tempSnapshot;

        // Runs before snapshot is read, so an errored or missing snapshot never reaches setText.
        if (chatFragment.isUserMissing(e, snapshot)) {
            return;
        }

        chatFragment.userNameView.setText( CommonUtils.toStringOrEmpty(snapshot.a("userName")));
    }
}
