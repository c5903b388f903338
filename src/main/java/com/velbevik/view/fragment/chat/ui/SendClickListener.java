/*
 * Builds a message from the input field and the fragment's current user, and writes it under the
 * fragment's thread messages path. Failure goes to SendFailureListener. Completion goes to
 * SendCompleteListener, bound to the fragment's activity.
 */
package com.velbevik.view.fragment.chat.ui;

import android.view.View;

import com.google.firebase.firestore.i;
import com.velbevik.view.fragment.chat.model.BaseMessage;

import java.util.Date;

final class SendClickListener implements View.OnClickListener {

    final ChatFragment chatFragment;

    SendClickListener(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void onClick(View v) {

        final i db = i.a();

        BaseMessage toSend = new BaseMessage();

        toSend.text = chatFragment.messageInput.getText().toString();
        // All four remaining fields are fixed here, so only the text varies per send.
        toSend.type = 0;
        toSend.creatorID = chatFragment.currentUserId;
        toSend.delivered = false;
        toSend.createdAt = new Date();

        db.a(String.format("apps/libya_guide_libyan_spider/threads/%s/messages"
                , chatFragment.threadId))
                .a(toSend)
                .addOnFailureListener(new SendFailureListener(this))
                .addOnCompleteListener(chatFragment.getActivity(),
                        new SendCompleteListener(this, db, toSend));
        // Runs right after the write is started, not after it finishes; with an empty adapter the
        // selection index is -1.
        chatFragment.messageList.setSelection(chatFragment.adapter.getCount() - 1);
        // Safe to clear only because the text was already copied into toSend.
        chatFragment.messageInput.setText("");
    }
}
