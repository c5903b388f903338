/*
 * Stand-in for the obfuscated mapsforge MapViewPosition org.mapsforge.android.maps.b_2 of the old
 * mapsforge build the app bundles (the map renderer is not published). Written from the app's
 * callers: the centre and zoom level of a map view. Setters keep the zoom within the view's zoom
 * controls and the centre within the view's map bounds, then tell the view it moved.
 */
package org.mapsforge.android.maps;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.a.a.a_2;
import org.mapsforge.core.model.GeoPoint;

public class b_2 {

    private final MapView mapView;

    private double latitude;

    private double longitude;

    private byte zoomLevel;

    b_2(MapView mapView, byte zoomLevel) {
        this.mapView = mapView;
        this.zoomLevel = zoomLevel;
    }

    /** The area the view shows, worked out from the centre, the zoom level and the view's size. */
    public BoundingBox a() {
        double centerLatitude;
        double centerLongitude;
        byte zoom;
        synchronized (this) {
            centerLatitude = latitude;
            centerLongitude = longitude;
            zoom = zoomLevel;
        }
        int width = Math.max(mapView.getWidth(), 1);
        int height = Math.max(mapView.getHeight(), 1);
        double centerX = org.mapsforge.a.b.b.g(centerLongitude, zoom);
        double centerY = org.mapsforge.a.b.b.a(centerLatitude, zoom);
        double maxLatitude = Projection.pixelYToLatitude(centerY - height / 2.0, zoom);
        double minLatitude = Projection.pixelYToLatitude(centerY + height / 2.0, zoom);
        double minLongitude = Projection.pixelXToLongitude(centerX - width / 2.0, zoom);
        double maxLongitude = Projection.pixelXToLongitude(centerX + width / 2.0, zoom);
        return new BoundingBox(minLatitude, maxLatitude, minLongitude, maxLongitude);
    }

    /** The zoom level. */
    public synchronized byte b() {
        return zoomLevel;
    }

    /** The centre. */
    public synchronized a_2 c() {
        return new a_2(latitude, longitude);
    }

    public void a(byte zoomLevel) {
        if (set(null, zoomLevel)) {
            mapView.onPositionChanged();
        }
    }

    public void a(double latitude, double longitude) {
        if (set(new double[] { latitude, longitude }, zoomLevel)) {
            mapView.onPositionChanged();
        }
    }

    public void a(a_2 center) {
        if (center != null) {
            a(center.getLatitude(), center.getLongitude());
        }
    }

    /** Moves the map to the point; the map has no animation here, so it goes there at once. */
    public void b(a_2 center) {
        a(center);
    }

    public void a(org.mapsforge.a.a.b mapPosition) {
        if (mapPosition == null) {
            return;
        }
        double[] center = mapPosition.a != null
                ? new double[] { mapPosition.a.getLatitude(), mapPosition.a.getLongitude() } : null;
        if (set(center, mapPosition.b)) {
            mapView.onPositionChanged();
        }
    }

    /**
     * Sets the zoom level and, when given, the centre (latitude, longitude), kept within the view's
     * limits. True when the position changed.
     */
    private synchronized boolean set(double[] center, byte newZoomLevel) {
        byte zoom = mapView.getMapZoomControls().clamp(newZoomLevel);
        double newLatitude = latitude;
        double newLongitude = longitude;
        if (center != null) {
            double[] clamped = mapView.clampToMapBounds(center[0], center[1]);
            newLatitude = clamped[0];
            newLongitude = clamped[1];
        }
        boolean changed = zoom != zoomLevel || newLatitude != latitude || newLongitude != longitude;
        zoomLevel = zoom;
        latitude = newLatitude;
        longitude = newLongitude;
        return changed;
    }

    public void setZoomLevel(byte zoomLevel) {
        a(zoomLevel);
    }

    public void setCenterLatLong(double latitude, double longitude) {
        a(latitude, longitude);
    }

    public void setCenter(GeoPoint center) {
        a(center);
    }
}
