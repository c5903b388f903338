/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService (an android Service; only androidx
 * builds are served). No push connection here: a started intent with action
 * com.google.android.c2dm.intent.RECEIVE is handed to onMessageReceived as a RemoteMessage made
 * from its extras, and com.google.firebase.messaging.NEW_TOKEN with a "token" extra to onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_RECEIVE.equals(intent.getAction())) {
                // Every receive intent reaches onMessageReceived here, whatever its message_type,
                // unlike Firebase, which sends deleted-message and send events to other callbacks.
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
