/*
 * Called with each new state of the thread document. While the fragment is not stopped, it maps
 * the document to a NamedConversation, names it, stores it in the fragment and puts the name in
 * the title. It then asks for the users collection with d() and hands the completion to
 * UsersQueryCompleteListener.
 */
package com.velbevik.view.fragment.chat.ui;

import com.google.firebase.firestore.d_2;
import com.google.firebase.firestore.e_2;
import com.google.firebase.firestore.i;
import com.google.firebase.firestore.j;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.chat.NamedConversation;

/**
 * Follows the thread document: keeps the fragment's thread (its users, voyage and name) current,
 * then reads the users so that each message shows its writer's name.
 */
final class UsersQueryListener implements e_2<d_2> {

    final ChatFragment chatFragment;
    private final i db;

    UsersQueryListener(ChatFragment chatFragment, i db) {
        this.chatFragment = chatFragment;
        this.db = db;
    }

    @Override
    public void a(d_2 snapshot, j e) {
        if (chatFragment.isStopped()) {
            return;
        }
        // Errors are logged. A null snapshot, or one whose c() is false, is dropped without a log,
        // and the fragment keeps its earlier thread.
        if (e != null || snapshot == null || !snapshot.c()) {
            if (e != null) {
                AppUtils.logException(e, false);
            }
            return;
        }
        NamedConversation thread = snapshot.a(NamedConversation.class);
        thread.id = snapshot.b();
        // A blank displayName falls back to app_name, the same rule that ChatListDialog uses for
        // its rows.
        thread.name = CommonUtils.isBlank(thread.displayName)
                ? chatFragment.getString(com.lybianspider.guide.libya.R.string.app_name) : thread.displayName;
        chatFragment.thread = thread;
        if (chatFragment.titleView != null) {
            chatFragment.titleView.setText(thread.name);
        }
        // This read runs again on every thread update, so each change fetches the users anew.
        db.a("apps/libya_guide_libyan_spider/users").d()
                .addOnCompleteListener(new UsersQueryCompleteListener(this));
    }
}
