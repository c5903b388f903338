/*
 * Stand-in for the projection of the old mapsforge build the app bundles (the map renderer is not
 * published; the app reaches it only through MapView.getProjection()). Written from the app's
 * callers, which hand it to the app's marker factories: it turns points into pixels on the map
 * view with the spherical Mercator projection at the view's zoom level around its centre.
 */
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.a.a.a_2;

public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    /** The view's pixel for the point, written into out (or a new Point when out is null). */
    public Point toPixels(a_2 point, Point out) {
        b_2 position = mapView.getMapViewPosition();
        a_2 center = position.c();
        byte zoom = position.b();
        double left = org.mapsforge.a.b.b.g(center.getLongitude(), zoom) - mapView.getWidth() / 2.0;
        double top = org.mapsforge.a.b.b.a(center.getLatitude(), zoom) - mapView.getHeight() / 2.0;
        Point result = out != null ? out : new Point();
        result.x = (int) Math.round(org.mapsforge.a.b.b.g(point.getLongitude(), zoom) - left);
        result.y = (int) Math.round(org.mapsforge.a.b.b.a(point.getLatitude(), zoom) - top);
        return result;
    }

    static double pixelXToLongitude(double pixelX, byte zoomLevel) {
        return 360 * (pixelX / org.mapsforge.a.b.b.mapSize(zoomLevel) - 0.5);
    }

    static double pixelYToLatitude(double pixelY, byte zoomLevel) {
        double y = 0.5 - pixelY / org.mapsforge.a.b.b.mapSize(zoomLevel);
        return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    }
}
