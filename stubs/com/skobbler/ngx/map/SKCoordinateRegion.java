/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKCoordinateRegion (the SDK is not
 * served). Written from the app's callers: a map region given by its centre and zoom level.
 */
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKCoordinateRegion {

    private SKCoordinate center;

    private float zoomLevel;

    public SKCoordinateRegion(SKCoordinate center, float zoomLevel) {
        this.center = center;
        this.zoomLevel = zoomLevel;
    }

    public SKCoordinate getCenter() {
        return center;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public String toString() {
        return "SKCoordinateRegion[center=" + center + ", zoomLevel=" + zoomLevel + "]";
    }
}
