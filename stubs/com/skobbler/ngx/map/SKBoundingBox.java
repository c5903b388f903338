/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKBoundingBox (the SDK is not
 * served). Written from the app's callers: a geographic box given by its top-left corner (latitude,
 * longitude) and then its bottom-right corner (latitude, longitude), holding the four values.
 */
package com.skobbler.ngx.map;

public class SKBoundingBox {

    private double topLeftLatitude;

    private double topLeftLongitude;

    private double bottomRightLatitude;

    private double bottomRightLongitude;

    public SKBoundingBox(double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude,
            double bottomRightLongitude) {
        this.topLeftLatitude = topLeftLatitude;
        this.topLeftLongitude = topLeftLongitude;
        this.bottomRightLatitude = bottomRightLatitude;
        this.bottomRightLongitude = bottomRightLongitude;
    }

    public double getTopLeftLatitude() {
        return topLeftLatitude;
    }

    public double getTopLeftLongitude() {
        return topLeftLongitude;
    }

    public double getBottomRightLatitude() {
        return bottomRightLatitude;
    }

    public double getBottomRightLongitude() {
        return bottomRightLongitude;
    }

    @Override
    public String toString() {
        return "SKBoundingBox[topLeft=(" + topLeftLatitude + ", " + topLeftLongitude + "), bottomRight=("
                + bottomRightLatitude + ", " + bottomRightLongitude + ")]";
    }
}
