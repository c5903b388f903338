/*
 * Draws the base overlay's marker only after enable(), rotated by orientation about the marker's
 * own position. updateLocation moves the marker under the object's lock, which the synchronized
 * draw and getLocation also hold, so a draw sees either the old fix or the new one, never a mix.
 * It then calls l() on the map's overlay controller outside the lock.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.a.a.a_2;
import org.mapsforge.android.maps.MapView;

/**
 * The device's position on the map: the marker at the last location reported through
 * updateLocation, turned to the heading set with setOrientation (degrees from north).
 */
public class MyLocationOverlay extends BaseOverlay {

    private Location location;

    /**
     * setOrientation does not redraw; a new angle shows at the next draw.
     */
    private float orientation;

    /**
     * Starts false, so nothing is drawn until enable() is called.
     */
    private boolean enabled;

    public MyLocationOverlay(final Context context, final MapView mapView, final Drawable drawable) {
        super(mapView, drawable, 1);
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized Location getLocation() {
        return location;
    }

    public float getOrientation() {
        return orientation;
    }

    public void setOrientation(final float orientation) {
        this.orientation = orientation;
    }

    /** A null location is ignored; otherwise the marker moves there. */
    public void updateLocation(final Location newLocation) {
        if (newLocation == null) {
            return;
        }
        synchronized (this) {
            this.location = newLocation;
            marker.a(toGeoPoint(newLocation));
        }
        if (mapView != null) {
            mapView.getOverlayController().l();
        }
    }

    @Override
    public synchronized void a(final BoundingBox boundingBox, final byte zoomLevel, final Canvas canvas) {
        if (!enabled || marker == null) {
            return;
        }
        final a_2 point = marker.b();
        if (point == null) {
            return;
        }
        // x and y are the marker point's values under g and a minus those of the box corner
        // (minimum longitude, maximum latitude). Rotation pivots there, so a marker drawn at that
        // point turns in place.
        final float x = (float) (org.mapsforge.a.b.b.g(point.getLongitude(), zoomLevel)
                - org.mapsforge.a.b.b.g(boundingBox.minLongitude, zoomLevel));
        final float y = (float) (org.mapsforge.a.b.b.a(point.getLatitude(), zoomLevel)
                - org.mapsforge.a.b.b.a(boundingBox.maxLatitude, zoomLevel));
        canvas.save();
        canvas.rotate(orientation, x, y);
        super.a(boundingBox, zoomLevel, canvas);
        canvas.restore();
    }
}
