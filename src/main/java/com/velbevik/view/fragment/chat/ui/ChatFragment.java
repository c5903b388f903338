/*
 * Shows one chat thread as a full-screen dialog and keeps it updated while the fragment is
 * started. showChat passes the thread and voyage ids as arguments, and onCreate reads them along
 * with the signed-in user's id. onStart attaches three listeners: UsersQueryListener on the thread
 * document, which sets thread and the title; UserNameListener on the user's own document; and one
 * on the messages path that hands each document to MessagesEventListener. Each object these calls
 * return is kept in registrations; onStop calls a() on each and empties the list. Callbacks check
 * isStopped so that nothing lands after that.
 */
package com.velbevik.view.fragment.chat.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.d_2;
import com.google.firebase.firestore.e_2;
import com.google.firebase.firestore.i;
import com.google.firebase.firestore.j;
import com.google.firebase.firestore.n;
import com.google.firebase.firestore.r;
import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.chat.ChatMessage;
import com.velbevik.view.fragment.chat.NamedConversation;
import com.velbevik.view.fragment.chat.model.ChatThread;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One conversation of the voyage chat (Firestore "apps/libya_guide_libyan_spider/threads/{id}"):
 * its messages in the order written, with their writers' names, and a field to write a new one.
 * Opened from the conversation list or from a chat push (BaseParseActivity).
 */
public class ChatFragment extends DialogResultHelper {

    /**
     * Prefix of every path this fragment builds; UsersQueryListener spells the users path out in
     * full, so a change here must be made there too.
     */
    private static final String ROOT = "apps/libya_guide_libyan_spider";

    /**
     * These are package-private so the listeners in this package can fill them; they stay null
     * until onViewCreated.
     */
    EditText messageInput;
    MessageListView messageList;
    MessageAdapter adapter;
    TextView userNameView;
    TextView titleView;

    /**
     * Empty rather than null when nobody is signed in, so equalsIgnoreCase in addMessageToList is
     * never called on null and onStart can test the id with isBlank.
     */
    String currentUserId = "";
    /**
     * Read from the arguments in onCreate and null when there are none; a blank threadId makes
     * onStart return before adding any listener.
     */
    String threadId;
    String voyageId;
    /**
     * The latest thread document, replaced by UsersQueryListener on each change; null until the
     * first one arrives.
     */
    NamedConversation thread;
    /**
     * Maps a writer's uid to a display name and is read by MessageAdapter.getView; a uid with no
     * entry here shows an empty author.
     */
    final Map<String, String> userNames = new HashMap<>();

    /**
     * Starts as true so callbacks that arrive before onStart are dropped; onStart clears it and
     * onStop sets it again.
     */
    private boolean stopped = true;
    /**
     * Holds what the three listener calls in onStart return; onStop calls a() on each and clears
     * the list, so a later onStop never calls a() on them twice.
     */
    private final ArrayList<n> registrations = new ArrayList<>();

    /**
     * The class name is both the tag passed to dismissByTag and the tag of the new dialog; the ids
     * travel under threadID and voyageID, the keys onCreate reads back.
     */
    public static void showChat(FragmentManager fragmentManager, String threadId, String voyageId) {
        DialogResultHelper.dismissByTag(fragmentManager, ChatFragment.class.getName());
        ChatFragment fragment = new ChatFragment();
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("threadID", threadId);
        args.putString("voyageID", voyageId);
        fragment.setArguments(args);
        fragment.show(fragmentManager, ChatFragment.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            threadId = getArguments().getString("threadID");
            voyageId = getArguments().getString("voyageID");
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no user the id is empty. That turns off the user-document listener in onStart, and
        // every message with a writer id then counts as another user's in addMessageToList.
        currentUserId = user != null ? CommonUtils.nullToEmpty(user.a()) : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.titleTV);
        userNameView = (TextView) view.findViewById(R.id.userNameTV);
        messageInput = (EditText) view.findViewById(R.id.messageET);
        messageList = (MessageListView) view.findViewById(R.id.messagesLV);
        // MessageAdapter is an inner class, so it reads this fragment's userNames map directly
        // when it binds a row.
        adapter = new MessageAdapter();
        messageList.setAdapter(adapter);
        view.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(this));
        view.findViewById(R.id.sendBtn).setOnClickListener(new SendClickListener(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before the blank-id check, so isStopped reports false even when no listener is
        // added.
        stopped = false;
        if (CommonUtils.isBlank(threadId)) {
            return;
        }
        // The same i.a() object is handed to UsersQueryListener and MessagesEventListener, and
        // addMessageToList passes it on to ChatThread.updateReadStatus.
        final i db = i.a();
        registrations.add(db.b(ROOT + "/threads/" + threadId).a(new UsersQueryListener(this, db)));
        // Skipped when nobody is signed in, since the path would then end in an empty id.
        if (!CommonUtils.isBlank(currentUserId)) {
            registrations.add(db.b(ROOT + "/users/" + currentUserId).a(new UserNameListener(this)));
        }
        final MessagesEventListener messagesListener = new MessagesEventListener(this, db);
        registrations.add(db.a(ROOT + "/threads/" + threadId + "/messages").b("createdAt")
                .a(new e_2<r>() {
                    @Override
                    public void a(r snapshot, j e) {
                        if (e != null || snapshot == null) {
                            messagesListener.a(null, e);
                            return;
                        }
                        for (d_2 document : snapshot.b()) {
                            messagesListener.a(document, null);
                        }
                    }
                }));
    }

    @Override
    public void onStop() {
        // Set first, so any callback still in flight is dropped by isStopped while a() is being
        // called on the registrations.
        stopped = true;
        for (n registration : registrations) {
            registration.a();
        }
        registrations.clear();
        // adapter is null when the view was never created.
        if (adapter != null) {
            // the listeners deliver every message again when the chat starts anew
            adapter.messages.clear();
            adapter.notifyDataSetChanged();
        }
        super.onStop();
    }

    /** True once the chat is stopped or its activity is gone: late answers are dropped. */
    final boolean isStopped() {
        return stopped || isActivityGone();
    }

    /** True when the user document could not be read or does not exist. */
    final boolean isUserMissing(j e, d_2 snapshot) {
        // The error is logged before the check, so it is recorded even when the chat is already
        // stopped.
        if (e != null) {
            AppUtils.logException(e, false);
        }
        // Also true once the chat is stopped, so callers need only this one test before they use
        // the user document.
        return isStopped() || e != null || snapshot == null || !snapshot.c();
    }

    /** Adds one message read from the thread, and marks it read when another user wrote it. */
    final void addMessageToList(i db, d_2 snapshot, j e) {
        // Checked first, so nothing touches adapter or messageList after onStop; errors below are
        // logged but never shown to the user.
        if (isStopped()) {
            return;
        }
        if (e != null || snapshot == null) {
            if (e != null) {
                AppUtils.logException(e, false);
            }
            return;
        }
        ChatMessage message = snapshot.a(ChatMessage.class);
        // A document that maps to null is skipped without logging.
        if (message == null) {
            return;
        }
        // The document id becomes key, and updateReadStatus receives it along with the message.
        message.key = snapshot.b();
        adapter.messages.add(message);
        adapter.notifyDataSetChanged();
        // Moves the list to the message just added, which is always the last row.
        messageList.setSelection(adapter.getCount() - 1);
        // Case is ignored when comparing uids. The user's own messages, and messages with no
        // creatorID when nobody is signed in, are never marked read.
        if (!currentUserId.equalsIgnoreCase(CommonUtils.nullToEmpty(message.creatorID))) {
            ChatThread.updateReadStatus(threadId, currentUserId, message, db);
        }
    }

    /** The messages, each with its writer's name (once the users are read), text and time. */
    final class MessageAdapter extends BaseAdapter {

        /**
         * Filled only by addMessageToList and emptied by onStop; a message's position in this list
         * is also its item id.
         */
        final ArrayList<ChatMessage> messages = new ArrayList<>();

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is reused when convertView is given; every field is set again on each call, so
            // a reused row keeps nothing of the earlier message.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_row, parent, false);
            // Author, text and time each become empty instead of null. The time uses
            // DateFormat.getTimeFormat, so only the time of day appears, in the device's 12- or
            // 24-hour format.
            ChatMessage message = getItem(position);
            // The name is looked up on every bind, so a name that is read after its message
            // arrived shows up once the list redraws.
            String author = userNames.get(CommonUtils.nullToEmpty(message.creatorID));
            ((TextView) row.findViewById(R.id.authorTV)).setText(CommonUtils.nullToEmpty(author));
            ((TextView) row.findViewById(R.id.messageTV)).setText(CommonUtils.nullToEmpty(message.text));
            ((TextView) row.findViewById(R.id.dateTV)).setText(message.createdAt == null ? ""
                    : DateFormat.getTimeFormat(parent.getContext()).format(message.createdAt));
            return row;
        }
    }
}
