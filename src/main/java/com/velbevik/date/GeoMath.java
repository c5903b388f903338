/*
 * Static holder; the private constructor blocks instances.
 */
package com.velbevik.date;

/** Angle conversion for the distance expressions built over the POIs' stored sines and cosines. */
public final class GeoMath {

    private GeoMath() {
    }

    public static double toRadians(double degrees) {
        // Example: 90 degrees gives π/2 ≈ 1.5708 radians.
        return degrees * Math.PI / 180.0;
    }
}
