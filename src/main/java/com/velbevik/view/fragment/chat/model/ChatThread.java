/*
 * Models a chat thread and holds static helpers that write thread and user data through the passed
 * i instance. createChatThread stores the thread first. Only after that task succeeds does it read
 * the result's key and, through the object named batch, set threads.<voyageID>.<key> to 1 on both
 * users' paths. It then hands the listener the original thread task. The two update helpers write
 * one map to a single thread path. Both stamp lastUpdated with the device clock and set the
 * caller's lastReadMessage; only updateLastCreatedMessage also moves lastCreatedMessage.
 */
package com.velbevik.view.fragment.chat.model;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.c_2;
import com.google.firebase.firestore.i;
import com.google.firebase.firestore.y;
import com.velbevik.view.fragment.chat.ChatMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatThread {

    public String lastCreatedMessage = "";

    public Date lastUpdated;

    public String voyageID = "";

    public String displayName = "";

    public boolean wall;

    /**
     * Keyed by user id; each inner map holds per-user fields such as lastReadMessage, written
     * through the dotted string users.<id>.lastReadMessage.
     */
    public Map<String, Map<String, Object>> users;

    /**
     * Leaves lastUpdated, users and wall at their defaults while the string fields start empty.
     */
    public ChatThread() {
    }

    public ChatThread(String lastCreatedMessage, Date lastUpdated, String voyageID, String displayName, boolean wall, Map<String, Map<String, Object>> users) {
        this.lastCreatedMessage = lastCreatedMessage;
        this.lastUpdated = lastUpdated;
        this.voyageID = voyageID;
        this.displayName = displayName;
        this.wall = wall;
        this.users = users;
    }

    /**
     * Creates a new chat thread
     */
    public static void createChatThread(final ChatThread thread,
                                        final String currentUserId,
                                        final String user,
                                        final i db,
                                        final OnCompleteListener<c_2> onCompleteListener) {

        db.a("apps/libya_guide_libyan_spider/threads")
                .a(thread)
                .addOnCompleteListener(new OnCompleteListener<c_2>() {
                    @Override
                    public void onComplete(Task<c_2> task) {

                        // If the thread task fails, nothing further runs and onCompleteListener is
                        // never called.
                        if (task.isSuccessful()) {
                            String documentId = task.getResult().c();

                            y batch = db.c();

                            // Add the new thread identifier to both user entries
                            // so either one can recognize it
                            c_2 t1Ref = db.a("apps/libya_guide_libyan_spider/users").a(currentUserId);

                            // With voyageID "v1" and a result key "abc" the string is
                            // threads.v1.abc, so each user's entries are grouped by voyage, then
                            // by thread key.
                            batch.a(t1Ref, String.format("threads.%s.%s", thread.voyageID, documentId), 1);

                            c_2 t2Ref = db.a("apps/libya_guide_libyan_spider/users").a(user);

                            batch.a(t2Ref, String.format("threads.%s.%s", thread.voyageID, documentId), 1);

                            Task<Void> batchTask = batch.a();
                            // fTask keeps the thread task so the listener receives it rather than
                            // the second task, and the listener fires whether or not that second
                            // task succeeded.
                            final Task<c_2> fTask = task;
                            if (onCompleteListener != null) {
                                batchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        onCompleteListener.onComplete(fTask);
                                    }
                                });
                            }
                        }
                    }
                });
    }

    public static void updateLastCreatedMessage(
            String key, String currentUserId, String threadId, i db) {

        Map<String, Object> map = new HashMap<>();
        map.put("lastCreatedMessage", key);
        map.put("lastUpdated", new Date());
        // The sender is recorded as having read their own message, so their lastReadMessage moves
        // to the same key.
        map.put(String.format("users.%s.lastReadMessage", currentUserId), key);

        db.b(String.format("apps/libya_guide_libyan_spider/threads/%s", threadId)).a(map);
    }


    public static void updateReadStatus(String threadId, String currentUserId, ChatMessage message, i db) {
        String statusId = message.key;
        // Only message.key is taken from the message.
        updateLastReadCreatedMessage(statusId, currentUserId, threadId, i.a());
    }

    public static void updateLastReadCreatedMessage(
            String statusId, String currentUserId, String threadId, i db) {
        Map<String, Object> map = new HashMap<>();
        map.put("lastUpdated", new Date());
        map.put(String.format("users.%s.lastReadMessage", currentUserId), statusId);

        db.b(String.format("apps/libya_guide_libyan_spider/threads/%s", threadId)).a(map);
    }

    public String getLastCreatedMessage() {
        return lastCreatedMessage;
    }

    public void setLastCreatedMessage(String lastCreatedMessage) {
        this.lastCreatedMessage = lastCreatedMessage;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getVoyageID() {
        return voyageID;
    }

    public void setVoyageID(String voyageID) {
        this.voyageID = voyageID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isWall() {
        return wall;
    }

    public void setWall(boolean wall) {
        this.wall = wall;
    }

    public Map<String, Map<String, Object>> getUsers() {
        return users;
    }

    public void setUsers(Map<String, Map<String, Object>> users) {
        this.users = users;
    }


}
