/*
 * Stand-in for the obfuscated KML library class com.b.a.b.b that the app bundles (the library's
 * build is not published). Written from the app's callers: one placemark of a KML document; c()
 * gives its coordinates as KML writes them ("longitude,latitude[,altitude]" tuples separated by
 * spaces), or null when the placemark has none.
 */
package com.b.a.b;

public class b {

    private final String coordinates;

    b(String coordinates) {
        this.coordinates = coordinates;
    }

    public String c() {
        return coordinates;
    }
}
