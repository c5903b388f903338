/*
 * Stand-in for the Answers analytics events (com.crashlytics.android.answers), which are not
 * served: an event is a name and its attributes, kept only to be written to the Android log.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent<T>> {
    final Map<String, Object> attributes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    T put(String key, Object value) {
        attributes.put(key, value);
        return (T) this;
    }

    public T putCustomAttribute(String key, String value) {
        return put(key, value);
    }

    public T putCustomAttribute(String key, Number value) {
        return put(key, value);
    }

    abstract String name();

    @Override
    public String toString() {
        return name() + " " + attributes;
    }
}
