/*
 * Integer constants for the kind of place name, in a class that cannot be instantiated.
 */
package com.velbevik.weather;

/**
 * How a LocationRequest names its place: by its coordinates, by city and region (primary,
 * secondary) or by city and country (primary, tertiary).
 */
public final class LocationType {

    public static final int COORDINATES = 0;
    public static final int CITY_NAME = 1;
    public static final int CITY_COUNTRY = 2;

    private LocationType() {
    }
}
