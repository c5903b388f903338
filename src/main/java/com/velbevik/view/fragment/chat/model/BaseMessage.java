/*
 * Plain data holder with no behaviour. A fresh instance has null text, creatorID and createdAt,
 * type 0 and delivered false, so readers check for null, as ChatFragment's adapter does.
 */
package com.velbevik.view.fragment.chat.model;

import java.util.Date;

/**
 * Firestore document of one chat message (threads/{id}/messages): its text, kind (0 = text), the
 * uid of its writer, whether it was delivered and when it was written. Public fields and the
 * no-argument constructor let it be written and read back as it is.
 */
public class BaseMessage {

    public String text;
    public int type;
    public String creatorID;
    public boolean delivered;
    public Date createdAt;

    public BaseMessage() {
    }
}
