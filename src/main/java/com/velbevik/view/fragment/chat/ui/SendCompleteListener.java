/*
 * Handles the end of a message write. If the fragment has stopped or the write failed, it does
 * nothing. Otherwise it records the new message on the thread, then fetches the sender's user
 * record so UserFetchListener can send the push.
 */
package com.velbevik.view.fragment.chat.ui;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.c_2;
import com.google.firebase.firestore.i;
import com.velbevik.view.fragment.chat.model.BaseMessage;
import com.velbevik.view.fragment.chat.model.ChatThread;

final class SendCompleteListener implements OnCompleteListener<c_2> {

    final SendClickListener sender;

    final i db;

    final BaseMessage message;

    SendCompleteListener(SendClickListener sender, i db, BaseMessage message) {
        this.sender = sender;
        this.db = db;
        this.message = message;
    }

    @Override
    public void onComplete(Task<c_2> task) {

        // Checked first, so a stopped fragment gets no thread update even when the write
        // succeeded.
        if (sender.chatFragment.isStopped()) {
            return;
        }

        // Only a stored message updates the thread and sends a push.
        if (!task.isSuccessful()) {
            return;
        }
        // The write result's c() value becomes the thread's lastCreatedMessage and the sender's
        // lastReadMessage.
        ChatThread.updateLastCreatedMessage(
                task.getResult().c(),
                sender.chatFragment.currentUserId,
                sender.chatFragment.threadId, db);


        // The thread update is not awaited; the user fetch starts right away.
        db.b(String.format("apps/libya_guide_libyan_spider/users/%s",
                sender.chatFragment.currentUserId)).d().
                addOnCompleteListener(
                        new UserFetchListener(this)
                );
    }
}
