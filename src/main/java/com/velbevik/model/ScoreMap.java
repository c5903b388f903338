/*
 * A HashMap whose getScore lookups return 0 instead of null, both for a key with no entry and for
 * a null Integer key. The Integer overload unboxes the key and defers to the int one.
 */
package com.velbevik.model;

import java.util.HashMap;

/**
 * Category id to a score (share, minutes, expected count) for the itinerary generator.
 */
public class ScoreMap extends HashMap<Integer, Double> {

    /** The score of the key, 0 when it has none. */
    public Double getScore(int key) {
        Double value = get(key);
        return value != null ? value : Double.valueOf(0d);
    }

    public Double getScore(Integer key) {
        return key == null ? Double.valueOf(0d) : getScore(key.intValue());
    }
}
