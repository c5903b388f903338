/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKScreenPoint (the SDK is not
 * served). Written from the app's callers: a point on the map view, in pixels, holding x and y.
 */
package com.skobbler.ngx.map;

public class SKScreenPoint {

    private float x;

    private float y;

    public SKScreenPoint() {
    }

    public SKScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "SKScreenPoint[x=" + x + ", y=" + y + "]";
    }
}
