/*
 * A raw Comparator that casts both arguments to String and orders them by DataLoader.compareNames,
 * so non-String elements throw ClassCastException.
 */
package com.velbevik.cursors;

import java.util.Comparator;

final class StringComparator implements Comparator {
    public static final StringComparator INSTANCE = new StringComparator();

    public StringComparator() {}

    @Override
    public final int compare(Object first, Object second) {
        return DataLoader.compareNames((String) first, (String) second);
    }
}
