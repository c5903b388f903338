/*
 * Stand-in for FirebaseMessaging under the app's obfuscated name (a_2; a() = getInstance,
 * a(topic) = subscribeToTopic). No push server: subscriptions are kept for the process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class a_2 {

    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private static a_2 instance;

    private final Set<String> topics = new LinkedHashSet<>();

    private a_2() {
    }

    /** getInstance */
    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /** subscribeToTopic */
    public Task<Void> a(String topic) {
        String name = topic != null && topic.startsWith("/topics/") ? topic.substring(8) : topic;
        if (name == null || !TOPIC.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        synchronized (topics) {
            topics.add(name);
        }
        // The task is already complete here, while Firebase's completes only once the server has
        // registered the subscription.
        return Tasks.forResult(null);
    }
}
