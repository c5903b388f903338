/*
 * Stand-in for the mapsforge class org.mapsforge.core.model.GeoPoint (the app bundles an old,
 * partly obfuscated mapsforge build that is not published). Written from the app's callers: the
 * unobfuscated name some callers use for the obfuscated point org.mapsforge.a.a.a_2, which it
 * extends, so it can be handed where that one is expected. isValid() and toLocation() are the
 * readable names of a_2's i() and g().
 */
package org.mapsforge.core.model;

import android.location.Location;

import org.mapsforge.a.a.a_2;

public class GeoPoint extends a_2 {

    private static final long serialVersionUID = 1L;

    public GeoPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public GeoPoint(Location location) {
        super(location);
    }

    public boolean isValid() {
        return i();
    }

    public Location toLocation() {
        return g();
    }
}
