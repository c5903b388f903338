/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.positioner.SKPosition (the SDK is not
 * served). Written from the app's callers: a GPS position taken from an android Location, holding
 * its coordinate and horizontal accuracy.
 */
package com.skobbler.ngx.positioner;

import android.location.Location;

import com.skobbler.ngx.SKCoordinate;

public class SKPosition {

    private final SKCoordinate coordinate;

    private final double horizontalAccuracy;

    public SKPosition(Location location) {
        coordinate = new SKCoordinate(location.getLongitude(), location.getLatitude());
        horizontalAccuracy = location.getAccuracy();
    }

    public SKCoordinate getCoordinate() {
        return coordinate;
    }

    public double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
