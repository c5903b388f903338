/*
 * Counts per integer key, with a lookup that treats absent keys as zero.
 */
package com.velbevik.model;

import java.util.HashMap;

/**
 * Category id to a number of places.
 */
public class CountMap extends HashMap<Integer, Integer> {

    /** The count of the key, 0 when it has none. */
    public int getCount(int key) {
        Integer value = get(key);
        // Unboxing a missing entry's null would throw, so the null check turns absence into 0.
        return value != null ? value : 0;
    }
}
