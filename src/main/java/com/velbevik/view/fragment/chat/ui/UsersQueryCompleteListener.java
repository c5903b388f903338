/*
 * Fills the fragment's userNames with uid to trimmed userName pairs from a query result, then
 * refreshes the message list so rows can show names.
 */
package com.velbevik.view.fragment.chat.ui;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.d_2;
import com.google.firebase.firestore.r;
import com.velbevik.tools.CommonUtils;

final class UsersQueryCompleteListener implements OnCompleteListener<r> {

    final private UsersQueryListener listener;

    UsersQueryCompleteListener(UsersQueryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(final Task<r> tasks) {
        if (listener.chatFragment.isStopped()) {
            return;
        }

        // A failed query or a list that is not yet present leaves userNames and the list
        // unchanged.
        if (tasks.isSuccessful() && listener.chatFragment.messageList != null) {
            r qs = tasks.getResult();
            for (d_2 documentSnapshot : qs.c()) {
                // Names are trimmed but uids are not, so lookups must use the exact uid text.
                listener.chatFragment.userNames.put(
                        CommonUtils.toStringOrEmpty(documentSnapshot.a("uid")),
                        CommonUtils.toStringOrEmpty(documentSnapshot.a("userName")).trim()
                );
            }
            // Update the adapter to populate the username in the messages
            listener.chatFragment.messageList.getAdapter().notifyDataSetChanged();
        }
    }
}
