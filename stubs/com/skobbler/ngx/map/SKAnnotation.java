/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKAnnotation (the SDK is not served).
 * Written from the app's callers: a marker on the map with a unique id, a location, the minimum zoom
 * it shows from, a pixel offset and the view it is drawn with. The spelling of setMininumZoomLevel
 * is the one the callers use.
 */
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKAnnotation {

    private int uniqueID;

    private SKCoordinate location;

    private int minimumZoomLevel;

    private final SKScreenPoint offset = new SKScreenPoint();

    private SKAnnotationView annotationView;

    public SKAnnotation(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public int getMininumZoomLevel() {
        return minimumZoomLevel;
    }

    public void setMininumZoomLevel(int minimumZoomLevel) {
        this.minimumZoomLevel = minimumZoomLevel;
    }

    /** The offset in pixels of the drawn view; callers change it in place. */
    public SKScreenPoint getOffset() {
        return offset;
    }

    public SKAnnotationView getAnnotationView() {
        return annotationView;
    }

    public void setAnnotationView(SKAnnotationView annotationView) {
        this.annotationView = annotationView;
    }
}
