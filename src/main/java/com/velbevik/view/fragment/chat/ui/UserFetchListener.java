/*
 * After the sender's user record is fetched, sends a topic push with the sender's userName, the
 * message text, the voyage id, the thread name and the recipient ids. Nothing is sent if the
 * fragment has stopped, its thread is null, the fetch failed or the record maps to null.
 */
package com.velbevik.view.fragment.chat.ui;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.d_2;
import com.velbevik.api.PushNotifier;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.chat.NamedConversation;
import com.velbevik.view.fragment.chat.model.ChatUser;

import java.util.ArrayList;
import java.util.Map;

final class UserFetchListener implements OnCompleteListener<d_2> {

    final SendCompleteListener parent;

    UserFetchListener(SendCompleteListener parent) {
        this.parent = parent;
    }

    @Override
    public void onComplete(Task<d_2> task) {

        // thread is read again here rather than captured earlier, so a thread cleared after the
        // send suppresses the push.
        if (!parent.sender.chatFragment.isStopped() &&
                parent.sender.chatFragment.thread != null) {

            if (task.isSuccessful()) {
                ChatUser user = task.getResult().a(ChatUser.class);
                if (user == null) {
                    return;
                }
                PushNotifier.sendTopicNotification(
                        user.getUserName(),
                        parent.message.text,
                        parent.sender.chatFragment.thread.voyageID,
                        getListeningUserList(parent.sender.chatFragment.thread,
                                parent.sender.chatFragment.currentUserId),
                        parent.sender.chatFragment.thread.name
                );
            }
        }
    }

    /**
     * Collects the ids of the other active users of the conversation.
     */
    private static ArrayList<String> getListeningUserList(
            NamedConversation thread,
            String currentUserId) {

        final ArrayList<String> ret = new ArrayList<>();

        if (thread.users != null) {
            for (Map.Entry<String, Map<String, Object>> entry :
                    thread.users.entrySet()) {
                final String userId = entry.getKey();
                // Case-insensitive, so "ME" also skips "me"; a null currentUserId skips no one.
                if (userId.equalsIgnoreCase(currentUserId)) {
                    continue;
                }
                // Boolean.valueOf on a String is true only for "true" in any letter case; every
                // other value leaves the user out.
                if (Boolean.valueOf(
                        CommonUtils.toStringOrEmpty(entry.getValue().get("active")).toString())) {
                    ret.add(userId);
                }
            }
        }
        return ret;
    }
}
