/*
 * Adds only key to the mapped BaseMessage fields; ChatFragment.addMessageToList sets it right
 * after mapping the document.
 */
package com.velbevik.view.fragment.chat;

import com.velbevik.view.fragment.chat.model.BaseMessage;

/**
 * A message read back from a thread, with key, its Firestore document id (what the read status of
 * a user points at).
 */
public class ChatMessage extends BaseMessage {

    public String key;

    public ChatMessage() {
    }
}
