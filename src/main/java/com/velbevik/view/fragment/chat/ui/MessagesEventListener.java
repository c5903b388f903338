/*
 * Passes each callback's object, cast to d_2, together with its j argument and the stored db, to
 * the fragment's addMessageToList.
 */
package com.velbevik.view.fragment.chat.ui;

import com.google.firebase.firestore.d_2;
import com.google.firebase.firestore.e_2;
import com.google.firebase.firestore.i;
import com.google.firebase.firestore.j;

final class MessagesEventListener implements e_2 {

    private final ChatFragment chatFragment;
    private final i db;

    public MessagesEventListener(ChatFragment chatFragment, i db) {
        this.chatFragment = chatFragment;
        this.db = db;
    }

    @Override
    public void a(Object temp, j e) {
        chatFragment.addMessageToList(db, (d_2) temp, e);
    }
}
