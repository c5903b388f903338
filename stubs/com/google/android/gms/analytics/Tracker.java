/*
 * Stand-in for Google Analytics' Tracker: keeps the fields set on it (screen name, user id) and the advertising-id flag, and
 * logs each hit it is sent (the map built by HitBuilders) instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String name;
    private final Map<String, String> fields = new HashMap<>();
    private boolean advertisingIdCollection;

    Tracker(String name) {
        this.name = name;
    }

    /**
     * The flag is only stored, and unlike Google Analytics this stub adds no advertising id to the
     * hits it logs.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    /** Sets a parameter (e.g. "&uid") sent with every later hit. */
    public void set(String key, String value) {
        if (key == null) {
            return;
        }
        synchronized (fields) {
            fields.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (fields) {
            hit = new HashMap<>(fields);
        }
        hit.putAll(params);
        Log.d(TAG, name + " hit " + hit);
    }
}
