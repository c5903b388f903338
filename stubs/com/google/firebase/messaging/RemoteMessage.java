/*
 * Stand-in for Firebase Messaging's RemoteMessage: a push message's data, made from the extras of
 * the intent that delivered it (reserved "google.*", "from", "collapse_key" and "message_type"
 * keys are not data).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? new Bundle(bundle) : new Bundle();
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (!(value instanceof String)) {
                    continue;
                }
                // Keys beginning with "gcm." stay in the data here, unlike Firebase, whose getData
                // also leaves those keys out.
                if (key.startsWith("google.") || key.equals("from") || key.equals("collapse_key")
                        || key.equals("message_type")) {
                    continue;
                }
                map.put(key, (String) value);
            }
            data = map;
        }
        return data;
    }
}
