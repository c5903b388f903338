/*
 * Adds no state or behaviour; its constructor passes latitude, then longitude, straight to the
 * superclass.
 */
package com.velbevik.model;

import org.mapsforge.a.a.a_2;

/**
 * A route point that is a transit station (stored with ZIS_STATION = 1 in T_ROUTE).
 */
public class StationPoint extends a_2 {

    public StationPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
