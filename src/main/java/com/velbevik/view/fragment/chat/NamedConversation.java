/*
 * Extends ChatThread with id and name, which the listeners fill in after mapping a thread
 * document; both stay null until then.
 */
package com.velbevik.view.fragment.chat;

import com.velbevik.view.fragment.chat.model.ChatThread;

/**
 * A chat thread read back from Firestore with its document id and the name shown for it (the
 * thread's display name; the voyage's group wall when it has none).
 */
public class NamedConversation extends ChatThread {

    public String id;
    public String name;

    public NamedConversation() {
    }
}
